/*
 * Builds the Compose rows for per-participant volume and for a labelled volume slider with a scale
 * beneath it. ParticipantRow draws a card with an animated level lane, the name and a muted tag.
 * When it is given a change callback it also adds a 0 to 2 slider through the private
 * VolumeSliderRow. LabelledVolumeSlider puts a fixed-width label in front of that same slider row
 * and spaces text marks under it by the gaps between their fractions. None of these composables
 * keeps state of its own: each slider shows the value passed in and reports moves only through the
 * callback, so the caller must feed the new value back for the thumb to move.
 */
package com.privarix.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privarix.app.R
import com.privarix.app.session.ParticipantInfo
import kotlin.ranges.ClosedFloatingPointRange

/**
 * The row is read-only when onVolumeChange is null, because the slider and its spacer are then
 * left out entirely.
 */
@Composable
fun ParticipantRow(
    participant: ParticipantInfo,
    volume: Float,
    onVolumeChange: ((Float) -> Unit)?,
) {
    // The tween(150) eases the lane toward each new target over 150 ms instead of jumping to it on
    // every level update.
    val colors = MaterialTheme.colorScheme
    // The meter's fill follows the participant's audio level.
    val level by animateFloatAsState(
        targetValue = speakingMeterFraction(participant.audioLevel, participant.isSpeaking),
        animationSpec = tween(150),
        label = "audioLevel",
    )
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surface),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The outer box is a fixed 24 by 8 dp dimmed track, and the inner box paints the
                // current level as a share of that width.
                Box(
                    modifier = Modifier
                        .width(24.dp)
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(colors.onSurfaceVariant.copy(alpha = 0.3f))
                ) {
                    // coerceIn keeps the animated value inside the 0 to 1 range that fillMaxWidth
                    // accepts, so a target outside that range draws an empty or a full lane.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(level.coerceIn(0f, 1f))
                            .clip(RoundedCornerShape(4.dp))
                            .background(colors.primary),
                    )
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the name all the width left over, which pushes the muted label
                // to the row's end.
                Text(
                    text = participant.name,
                    modifier = Modifier.weight(1f),
                    color = colors.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                )
                if (participant.isMuted) {
                    Text(
                        text = stringResource(R.string.room_muted),
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            if (onVolumeChange != null) {
                Spacer(Modifier.height(4.dp))
                // The 36 dp start padding is the 24 dp lane plus the 12 dp spacer. With a 0 to 2
                // range, the readout runs from 0% up to 200%.
                VolumeSliderRow(
                    value = volume,
                    range = 0f..2f,
                    onValueChange = onVolumeChange,
                    // Aligned under the name rather than the lane above it.
                    modifier = Modifier.padding(start = 36.dp),
                    sliderModifier = Modifier.height(24.dp),
                    percentStyleSmall = true,
                )
            }
        }
    }
}

/** One compact slider line: an optional leading label, the slider, and a
 * `NN%` readout. Shared by [ParticipantRow] and [LabelledVolumeSlider]. */
@Composable
private fun VolumeSliderRow(
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    sliderModifier: Modifier = Modifier,
    percentStyleSmall: Boolean = false,
    leading: (@Composable () -> Unit)? = null,
) {
    val colors = MaterialTheme.colorScheme
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        leading?.invoke()
        Slider(
            value = value,
            onValueChange = onValueChange,
            modifier = sliderModifier.weight(1f),
            valueRange = range,
            colors = SliderDefaults.colors(
                thumbColor = colors.primary,
                activeTrackColor = colors.primary,
                inactiveTrackColor = colors.onSurfaceVariant.copy(alpha = 0.3f),
            ),
        )
        // The readout is value times 100, truncated by toInt. For example, 1.25 shows 125, and
        // 0.999 shows 99, not 100.
        val percentText = stringResource(R.string.percent, (value * 100).toInt())
        val style = if (percentStyleSmall) {
            MaterialTheme.typography.labelSmall
        } else {
            MaterialTheme.typography.labelMedium
        }
        // The fixed width, 40 dp small or 44 dp otherwise, keeps the slider's length steady as the
        // text changes from 5% to 200%.
        Text(
            percentText,
            color = if (percentStyleSmall) colors.onSurfaceVariant else colors.onSurface,
            style = style,
            textAlign = TextAlign.End,
            modifier = Modifier.width(if (percentStyleSmall) 40.dp else 44.dp),
        )
    }
}

/**
 * A labelled volume slider with a read-only scale of marks beneath it.
 */
@Composable
fun LabelledVolumeSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit,
    scale: List<ScaleMark>,
) {
    val colors = MaterialTheme.colorScheme
    Column(modifier = Modifier.fillMaxWidth()) {
        VolumeSliderRow(
            value = value,
            range = range,
            onValueChange = onValueChange,
            leading = {
                Text(
                    label,
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.width(44.dp),
                )
            },
        )
        // Read-only scale, aligned under the slider.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 44.dp, end = 44.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The row's 44 dp start and end padding match the 44 dp label and the 44 dp readout of
            // the non-small style, so the marks span roughly the slider track.
            scale.forEachIndexed { index, mark ->
                if (index > 0) {
                    // Each spacer's weight is the gap to the previous mark's fraction. For
                    // example, marks at 0, 0.5 and 1 get two spacers of weight 0.5 each. The first
                    // mark gets no spacer, so it sits at the row's start whatever its fraction.
                    Spacer(Modifier.weight(mark.fraction - scale[index - 1].fraction))
                }
                // The mark texts take their own width before the spacers share what is left, so
                // mark positions only approximate their fractions.
                Text(
                    mark.label,
                    color = colors.onSurfaceVariant.copy(alpha = 0.5f),
                    fontSize = 9.sp,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
