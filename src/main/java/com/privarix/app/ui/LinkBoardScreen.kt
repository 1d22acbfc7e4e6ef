package com.privarix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.privarix.app.board.BoardHello
import com.privarix.app.board.LinkState

/**
 * Screen for linking a board: shows the message of the current [LinkState], a spinner while searching
 * or working, the boards to pick from, a "Link" button for a found board and a Retry button for the
 * remaining states.
 *
 * @param state the current link-flow state
 * @param onSearch start the search again
 * @param onPick a board was selected to link (also used by the "Link" button of a found board)
 * @param onClose dismiss the flow
 */
@Composable
fun LinkBoardScreen(
    state: LinkState,
    onSearch: () -> Unit,
    onPick: (BoardHello) -> Unit,
    onClose: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Link a board", style = MaterialTheme.typography.headlineSmall)
        // The message is shown in every state; for Linked it is the only content besides the close
        // button.
        Text(text = state.message, modifier = Modifier.testTag("link-message"))

        // Any state not matched above falls through to the Retry button, so a state added to
        // LinkState gets Retry unless it is listed here.
        when (state) {
            // Both busy states show only a spinner, so no pick, link or retry action is offered
            // until the state changes.
            LinkState.Searching, is LinkState.Working -> CircularProgressIndicator()

            is LinkState.Pick -> state.boards.forEach { b ->
                Text(
                    text = "${b.boardName} · ${b.ip}",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onPick(b) }
                        .padding(horizontal = 0.dp, vertical = 12.dp)
                        .testTag("board-${b.rigId}"),
                )
            }

            is LinkState.Found -> Button(
                onClick = { onPick(state.board) },
                modifier = Modifier.testTag("link-go"),
            ) { Text("Link ${state.board.boardName}") }

            is LinkState.Linked -> { /* the message above is all there is */ }

            else -> Button(onClick = onSearch, modifier = Modifier.testTag("link-retry")) { Text("Retry") }
        }

        OutlinedButton(onClick = onClose, modifier = Modifier.testTag("link-close")) {
            // The same button dismisses in every state; only its label changes, to "Done" once
            // linked.
            Text(if (state is LinkState.Linked) "Done" else "Close")
        }
    }
}
