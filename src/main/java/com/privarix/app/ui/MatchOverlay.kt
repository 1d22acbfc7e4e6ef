/*
 * Draws an in-match overlay with a top-left button that opens a dropdown of actions, and, for
 * Role.BOTH, a bottom voice sheet. Whether the dropdown is open is local remembered state. Whether
 * the sheet is open is owned by the caller, read from sheetOpen and changed only through onSheet.
 * Every menu item closes the dropdown before calling its callback. The sheet sits on a translucent
 * full-screen scrim and closes itself by calling onSheet(false).
 */
package com.privarix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.privarix.app.session.UiState
import com.privarix.app.web.Role

/**
 * In-match chrome: a small top-left menu holding secondary actions,
 * plus the voice peer sheet (BOTH).
 */
@Composable
fun MatchOverlay(
    role: Role,
    state: UiState,
    sheetOpen: Boolean,
    onSheet: (Boolean) -> Unit,
    onVoiceRoom: () -> Unit,
    onChangeRole: () -> Unit,
    sheetActions: SheetActions,
    versionName: String = "",
    onLinkBoard: () -> Unit = {},
    onBoardVoice: () -> Unit = {},
) {
    // Dropdown visibility lives only in this composition and is separate from sheetOpen, so
    // opening or closing the sheet never changes it.
    var menu by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize()) {
        Box(Modifier.align(Alignment.TopStart).padding(8.dp)) {
            SmallFloatingActionButton(
                onClick = { menu = true },
                modifier = Modifier.testTag("match-menu"),
            ) {
                Text("☰")
            }
            // Each item clears menu first, so the dropdown is already closed when the callback
            // runs, even if that callback changes role or navigates.
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                if (role == Role.BOTH) {
                    // Passes the negation of sheetOpen, so this item closes the sheet when it is
                    // open and opens it when closed.
                    DropdownMenuItem(
                        text = { Text("Voice") },
                        onClick = { menu = false; onSheet(!sheetOpen) },
                    )
                    DropdownMenuItem(
                        text = { Text("Voice room") },
                        onClick = { menu = false; onVoiceRoom() },
                    )
                }
                // Shown for every role; onLinkBoard and onBoardVoice default to empty lambdas, so
                // these rows do nothing unless the caller supplies handlers.
                DropdownMenuItem(
                    text = { Text("NetBoard") },
                    onClick = { menu = false; onLinkBoard() },
                )
                DropdownMenuItem(
                    text = { Text("NetBoard voice") },
                    onClick = { menu = false; onBoardVoice() },
                )
                DropdownMenuItem(
                    text = { Text("Change role") },
                    onClick = { menu = false; onChangeRole() },
                )
                // Passive build identity — tap/long-press does nothing (no click).
                if (versionName.isNotBlank()) {
                    // A blank versionName, including the default, leaves this row out entirely.
                    DropdownMenuItem(
                        text = { Text(versionName) },
                        onClick = {},
                        enabled = false,
                    )
                }
            }
        }

        // Both checks are needed: with any other role nothing is drawn here, even if the caller's
        // flag is still true.
        if (role == Role.BOTH && sheetOpen) {
            // The scrim has no click handler, so tapping outside the sheet does not close it; only
            // the sheet's own dismiss does.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.3f)),
            ) {
                Surface(
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
                    tonalElevation = 6.dp,
                ) {
                    // The trailing lambda is VoiceSheet's dismiss, which hands false back to the
                    // caller that owns sheetOpen.
                    VoiceSheet(state, sheetActions) { onSheet(false) }
                }
            }
        }
    }
}
