/*
 * Renders the voice room in Jetpack Compose from a UiState snapshot and sends every user action
 * out through RoomActions callbacks rather than changing state itself. RoomScreen stacks one
 * weighted LazyColumn above fixed controls and an optional version line. The LazyColumn holds the
 * header, the audio route card, the volume card, the participant rows and, when streams exist, the
 * radio section. The only local state is whether the audio settings dialog is open and whether the
 * station dropdown is expanded. New data arrives only as a new UiState from the caller.
 * participantKey supplies the LazyColumn keys for participant rows.
 */
package com.privarix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privarix.app.R
import com.privarix.app.session.ParticipantInfo
import com.privarix.app.session.UiState
import com.privarix.app.session.voiceLevel

// Voice receive-gain scale: 0% to 200%, with 100% at the center.
internal val VoiceScale = listOf(
    ScaleMark("0%", 0.0f),
    ScaleMark("100%", 0.5f),
    ScaleMark("200%", 1.0f),
)

// RADIO mixer-channel scale: only 0% and 100%.
internal val RadioScale = listOf(
    ScaleMark("0%", 0.0f),
    ScaleMark("100%", 1.0f),
)

/**
 * The voice room: participant list plus media controls. System back is routed to
 * [RoomActions.onBackground]; leaving is an explicit action.
 */
@Composable
fun RoomScreen(
    state: UiState,
    actions: RoomActions,
    versionName: String = "",
) {
    // Whether the audio settings dialog (opened from the route card) is showing.
    var showAudioDialog by remember { mutableStateOf(false) }
    // The system back gesture calls onBackground instead of leaving the room, so the room is left
    // only through the Leave button's onLeave.
    BackHandler(onBack = actions.onBackground)
    // The Column fills the screen below the status bar. The LazyColumn takes the leftover height
    // and the controls below it keep their natural height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(16.dp),
    ) {
        // Everything above the controls scrolls as one, so a long participant list /
        // radio links can never push the controls off screen.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // These fixed keys cannot collide with participant keys, because participantKey only
            // yields "local" or strings starting with "remote".
            item(key = "header") { RoomHeader(state) }
            item(key = "route") {
                // The tap only sets the remembered flag. The dialog itself is composed after the
                // Column, at the end of RoomScreen.
                AudioRouteCard(state, onClick = { showAudioDialog = true })
            }
            item(key = "volume") { VolumeCard(state, actions) }
            item(key = "participants-label") {
                Text(
                    stringResource(R.string.room_participants),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            // The row index is passed so participantKey can build a positional key for blank
            // identities. A participant with no entry in participantVolumes gets 1f. The local
            // participant gets null instead of a volume callback.
            itemsIndexed(
                state.participants,
                key = { index, p -> participantKey(index, p) },
            ) { _, p ->
                ParticipantRow(
                    p,
                    state.participantVolumes[p.identity] ?: 1f,
                    if (p.isLocal) null else { v -> actions.onParticipantVolumeChange(p.identity, v) },
                )
            }
            // The radio item exists only while at least one stream is listed, so an empty list
            // adds nothing, not even an empty section.
            if (state.radioStreams.isNotEmpty()) {
                item(key = "radio") { RadioSection(state, actions) }
            }
        }

        // Everything from here down sits outside the LazyColumn and does not scroll, so the mic
        // and leave controls stay in place however long the list grows.
        Spacer(Modifier.height(10.dp))
        RoomControls(
            micEnabled = state.micEnabled,
            onToggleMic = actions.onToggleMic,
            onLeave = actions.onLeave,
        )
        // With the default empty versionName, the version line and its top padding are left out
        // entirely.
        if (versionName.isNotBlank()) {
            Text(
                text = stringResource(R.string.version_label, versionName),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 6.dp),
            )
        }
        // The bottom spacer keeps the controls or version line off the screen's bottom edge.
        Spacer(Modifier.height(10.dp))
    }

    // The flag is held with remember, not rememberSaveable, so the dialog closes if the screen is
    // recreated. onDismiss is the only place that clears it.
    if (showAudioDialog) {
        AudioSettingsDialog(
            state = state,
            actions = actions,
            onDismiss = { showAudioDialog = false },
        )
    }
}

/**
 * A status dot, the room name and a status text on the right. The dot and text switch to the error
 * colour and "reconnecting" text while state.reconnecting is true.
 */
@Composable
private fun RoomHeader(state: UiState) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surface)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(if (state.reconnecting) colors.error else colors.primary),
        )
        Spacer(Modifier.width(10.dp))
        Column {
            Text(
                stringResource(R.string.room_label),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            // An empty roomName falls back to the default room name resource, so the title line is
            // never blank.
            Text(
                state.roomName.ifEmpty { stringResource(R.string.default_room_name) },
                color = colors.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // The weighted spacer pushes the status text to the right edge, whatever the room name's
        // width.
        Spacer(Modifier.weight(1f))
        Text(
            if (state.reconnecting) {
                stringResource(R.string.room_reconnecting)
            } else {
                // The count is passed twice. The first argument picks the plural form and the
                // second fills the format placeholder. In English, 1 picks the "one" form and 3
                // picks the "other" form, both showing the number.
                pluralStringResource(
                    R.plurals.room_connected_count,
                    state.participants.size,
                    state.participants.size,
                )
            },
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// Current quality tier + active audio route, with a settings icon on the right;
// tapping the card opens the audio settings.
@Composable
private fun AudioRouteCard(state: UiState, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // audioQuality.label is a string resource id, resolved here so the card follows the current
    // locale.
    val quality = stringResource(state.audioQuality.label)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(colors.surface.copy(alpha = 0.6f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes all width left of the settings icon, so long device names wrap
        // there rather than pushing the icon off the card.
        Column(modifier = Modifier.weight(1f)) {
            // On Bluetooth, prefix the quality label so the BT route is visible next to it.
            val qualityLabel = if (state.bluetoothEnabled) {
                stringResource(R.string.route_bluetooth_prefix, quality)
            } else {
                quality
            }
            Text(
                qualityLabel,
                color = colors.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.height(2.dp))
            // The output and input routes are formatted into their resource strings as given in
            // state. The input line uses the dimmer onSurfaceVariant colour.
            Text(
                stringResource(R.string.route_output, state.activeOutput),
                color = colors.onSurface,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                stringResource(R.string.route_input, state.activeInput),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The icon is decoration inside the clickable Row. Its content description names the
        // change action for accessibility.
        Icon(
            painter = painterResource(R.drawable.ic_settings),
            contentDescription = stringResource(R.string.route_change),
            modifier = Modifier.size(20.dp),
            tint = colors.onSurfaceVariant,
        )
    }
}

// The radio block: station picker, the transport button, and now-playing metadata.
@Composable
private fun RadioSection(
    state: UiState,
    actions: RoomActions,
) {
    val colors = MaterialTheme.colorScheme
    // getOrNull keeps an out-of-range selectedStreamIndex from throwing. With 2 streams, an index
    // of 2 or -1 yields null, and the default radio name is shown instead.
    val streamName = state.radioStreams.getOrNull(state.selectedStreamIndex)?.name
        ?: stringResource(R.string.radio_default_name)
    // Plain Column: the room's LazyColumn already scrolls as a whole.
    Column {
        // Multi-station picker on top (a simple dropdown); a single station needs
        // none — its name already sits on the button below.
        if (state.radioStreams.size > 1) {
            // The expanded flag lives inside this branch. If the list drops to one station, the
            // branch leaves composition and the flag is discarded.
            var expanded by remember { mutableStateOf(false) }
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(colors.surface.copy(alpha = 0.6f))
                    .clickable { expanded = true }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            stringResource(R.string.radio_stream),
                            color = colors.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // One ellipsized line so a long station name truncates
                        // instead of overflowing on a narrow column.
                        Text(
                            text = streamName,
                            color = colors.onSurface,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    Text("▼", color = colors.onSurfaceVariant, fontSize = 12.sp)
                }
                // The menu is anchored to the picker Box. Choosing an item reports its index i and
                // closes the menu, but the shown name changes only when the caller updates
                // selectedStreamIndex.
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    state.radioStreams.forEachIndexed { i, stream ->
                        DropdownMenuItem(
                            text = { Text(stream.name) },
                            onClick = {
                                actions.onSelectRadioStream(i)
                                expanded = false
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
        }

        // Transport button, labelled with the chosen station.
        val buttonColor = if (state.radioPlaying) colors.primary else colors.onSurfaceVariant
        // The same button starts and stops playback through onToggleRadio. Its content colour is
        // primary only while radioPlaying is true.
        OutlinedButton(
            onClick = actions.onToggleRadio,
            modifier = Modifier.fillMaxWidth().height(44.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = buttonColor),
        ) {
            // Name the station the button acts on, clipped to one line.
            val buttonLabel = stringResource(
                if (state.radioPlaying) R.string.radio_stop else R.string.radio_play,
                streamName,
            )
            Text(
                text = buttonLabel,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // Metadata is shown only while playing and when there is non-blank text, so a stopped
        // stream never shows stale now-playing text.
        if (state.radioPlaying && state.radioNowPlaying.isNotBlank()) {
            // limit = 2 splits only at the first " - ". "Artist - Song - Live" becomes "Artist —
            // Song - Live", and text without the separator is shown unchanged.
            val parts = state.radioNowPlaying.split(" - ", limit = 2)
            val meta =
                if (parts.size >= 2) "${parts[0]} — ${parts[1]}" else state.radioNowPlaying
            Text(
                meta,
                color = colors.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The controls take plain values and lambdas rather than UiState, so this row recomposes only on
 * the mic flag or new callbacks.
 */
@Composable
private fun RoomControls(
    micEnabled: Boolean,
    onToggleMic: () -> Unit,
    onLeave: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // Mic toggle: a filled circle with a white glyph, in the error colour when muted.
        IconButton(
            onClick = onToggleMic,
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(if (micEnabled) colors.primary else colors.error),
        ) {
            // The description names what a tap will do: "mute" while the mic is on, "unmute" while
            // it is off.
            Icon(
                painter = painterResource(R.drawable.ic_notification),
                contentDescription = stringResource(
                    if (micEnabled) R.string.action_mute else R.string.action_unmute,
                ),
                modifier = Modifier.size(28.dp),
                tint = Color.White,
            )
        }
        // A fixed 24 dp gap separates the mic button from the Leave button in the centred row.
        Spacer(Modifier.width(24.dp))
        // Explicit leave button.
        Button(
            onClick = onLeave,
            colors = ButtonDefaults.buttonColors(containerColor = colors.error),
            modifier = Modifier.height(48.dp),
        ) {
            LeaveLabel()
        }
    }
}

/** The voice level (under the sheet rule, the opponent's) and the radio volume. */
@Composable
private fun VolumeCard(state: UiState, actions: RoomActions) {
    // Two sliders with different ranges. The voice slider runs 0f..2f, so a value of 1f lands at
    // the 0.5 VoiceScale mark labelled "100%". The radio slider runs 0f..1f, matching RadioScale's
    // two end marks.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // The voice value is computed from the whole state by voiceLevel rather than read from one
        // field. Changes go back through onVoiceVolumeChange.
        LabelledVolumeSlider(
            label = stringResource(R.string.volume_voice),
            value = voiceLevel(state),
            range = 0f..2f,
            onValueChange = actions.onVoiceVolumeChange,
            scale = VoiceScale,
        )
        LabelledVolumeSlider(
            label = stringResource(R.string.volume_radio),
            value = state.radioVolume,
            range = 0f..1f,
            onValueChange = actions.onRadioVolumeChange,
            scale = RadioScale,
        )
    }
}

/**
 * The Leave button's text, resolved from resources.
 */
@Composable
private fun LeaveLabel() {
    Text(stringResource(R.string.action_leave))
}

/**
 * Stable LazyColumn key: "local" for the local row, the identity for a remote row,
 * and the position for a remote row with a blank identity so keys stay unique.
 */
fun participantKey(index: Int, p: ParticipantInfo): String = when {
    // Only one row can be local, so the fixed "local" key stays unique.
    p.isLocal -> "local"
    // Blank identities fall back to the row position. Rows at indexes 3 and 4 get "remote#3" and
    // "remote#4", and the "#" versus ":" separator keeps them apart from identity keys such as
    // "remote:3". A positional key follows the position, not the participant, if the list
    // reorders.
    p.identity.isBlank() -> "remote#$index"
    else -> "remote:${p.identity}"
}
