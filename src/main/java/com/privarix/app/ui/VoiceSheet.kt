/*
 * Draws a voice-settings sheet from a UiState snapshot and sends every user input straight to
 * SheetActions callbacks or onClose. It holds no state of its own, so the sliders and button
 * labels change only when the caller supplies an updated UiState. The radio row is left out
 * entirely when there are no streams.
 */
package com.privarix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.privarix.app.session.UiState

/**
 * Sheet holding audio mixing for opponent and caller, the mic toggle and,
 * when streams are available, radio controls.
 */
@Composable
fun VoiceSheet(state: UiState, actions: SheetActions, onClose: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Opponent", style = MaterialTheme.typography.labelLarge)
        // With a range of 0 to 2, a value of 1f sits at the midpoint of the track.
        Slider(
            value = state.sheetOpponentVolume,
            onValueChange = actions.onOpponent,
            valueRange = 0f..2f,
            modifier = Modifier.testTag("sheet-opponent"),
        )

        Text("Caller", style = MaterialTheme.typography.labelLarge)
        // While disabled, the slider still shows sheetCallerVolume but ignores drags.
        Slider(
            value = state.sheetCallerVolume,
            onValueChange = actions.onCaller,
            valueRange = 0f..2f,
            enabled = state.callerPresent, // greyed when caller absent
            modifier = Modifier.testTag("sheet-caller"),
        )
        // Uses the same condition as the slider's enabled flag, so this hint appears exactly when
        // the caller slider is disabled.
        if (!state.callerPresent) {
            Text("No caller in this room", style = MaterialTheme.typography.bodySmall)
        }

        Button(
            onClick = actions.onToggleMic,
            modifier = Modifier.testTag("sheet-mic"),
        ) {
            // The label names the action a tap will take, so micEnabled = true shows "Mute mic".
            Text(if (state.micEnabled) "Mute mic" else "Unmute mic")
        }

        // Radio only when there are streams to play.
        if (state.radioStreams.isNotEmpty()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                OutlinedButton(
                    onClick = actions.onToggleRadio,
                    modifier = Modifier.testTag("sheet-radio"),
                ) { Text(if (state.radioPlaying) "Stop radio" else "Play radio") }
                // Modifier.weight(1f) is only available inside a Row, and it lets the slider fill
                // whatever width the button leaves. Unlike the two mixing sliders, this one runs
                // only from 0 to 1.
                Slider(
                    value = state.radioVolume,
                    onValueChange = actions.onRadioVolume,
                    valueRange = 0f..1f,
                    modifier = Modifier.weight(1f).testTag("sheet-radio-volume"),
                )
            }
        }

        // Done only calls onClose and does not reset or save any values here.
        OutlinedButton(onClick = onClose) { Text("Done") }
    }
}
