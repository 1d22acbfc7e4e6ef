/*
 * Shows a full-screen mode picker: a radio list of the three modes, a Continue button that reports
 * the chosen mode, two text buttons that leave by other routes, and an optional version line. The
 * selected mode lives only in local saveable state until Continue hands it to onChoose.
 */
package com.privarix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.privarix.app.web.Role

/** Mode picker — the match, voice, or both, as a short list of radio choices over a Continue
 *  button.
 *
 *  [versionName] is shown small at the foot when not blank. [onLinkBoard] and [onBoardVoice] are
 *  the two other ways off this screen besides picking a mode. */
@Composable
fun RoleScreen(
    initial: Role,
    onChoose: (Role) -> Unit,
    versionName: String = "",
    onLinkBoard: () -> Unit = {},
    onBoardVoice: () -> Unit = {},
) {
    // Saveable state keeps the pick across recreation, and initial seeds it only on first
    // composition, so a later change to initial does not reset it.
    var choice by rememberSaveable { mutableStateOf(initial) }
    // List order is display order; each pair gives a mode and its label.
    val roles = listOf(
        Role.MATCH to "The match — your room page and the match, on this tablet",
        Role.VOICE to "Voice — the voice room, as on a phone",
        Role.BOTH to "Both — the match, with voice one tap away",
    )
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("App mode", style = MaterialTheme.typography.headlineSmall)
        for ((role, label) in roles) {
            // Selectable on the whole Row makes the label tappable too, and the test tag comes
            // from the enum name, for example "role-MATCH"; the semantics Role is fully qualified
            // because the imported Role is the mode type.
            Row(
                Modifier.testTag("role-${role.name}")
                    .selectable(
                        selected = choice == role,
                        role = androidx.compose.ui.semantics.Role.RadioButton,
                        onClick = { choice = role },
                    )
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null onClick leaves clicks to the Row, so one tap sets choice once.
                RadioButton(selected = choice == role, onClick = null)
                Text(label, modifier = Modifier.padding(start = 12.dp))
            }
        }
        // If the user never taps a row, this reports initial.
        Button(onClick = { onChoose(choice) }, modifier = Modifier.testTag("role-continue")) {
            Text("Continue")
        }
        TextButton(onClick = onLinkBoard, modifier = Modifier.testTag("role-link-board")) {
            Text("Already have a dartboard? Open code")
        }
        TextButton(onClick = onBoardVoice, modifier = Modifier.testTag("role-board-voice")) {
            Text("Use a PrivaRix Board for voice only")
        }
        // Empty or whitespace-only names hide the line; otherwise it is shown with a "v" prefix.
        if (versionName.isNotBlank()) {
            Text(
                "v$versionName",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
