/*
 * Draws the board-voice sheet from one BoardVoiceState value and sends every tap back through
 * BoardVoiceActions callbacks, keeping no state of its own beyond the scroll position.
 * BoardVoiceScreen first registers lifecycle-based visibility callbacks, then renders one branch
 * per state. The TooOld and Ready branches share Controls; TooOld passes a default status with
 * enabled false. Ready adds status messages, plus either a room list or a sign-in prompt. Test
 * tags starting with "bv-" mark each interactive or status element.
 */
package com.privarix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.privarix.app.session.BoardVoiceState
import com.privarix.app.voicepi.VoicePi
import com.privarix.app.voicepi.VoicePiApi
import com.privarix.app.voicepi.VoicePiStatus

/**
 * Visibility keyed to the *Android lifecycle*, not to `DisposableEffect`
 * entry/exit: [onShown] runs on ON_START, [onHidden] on ON_STOP and when
 * the effect is disposed.
 *
 * The callbacks are passed through `rememberUpdatedState`, and the one
 * `DisposableEffect` keys on the LifecycleOwner alone.
 */
@Composable
private fun VisibleWhileStarted(onShown: () -> Unit, onHidden: () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Because of rememberUpdatedState, the observer can keep its registration across
    // recompositions and still call the latest lambdas. If the effect were keyed on the callbacks
    // instead, each new lambda would dispose and re-add the observer, firing onHidden and then a
    // replayed onShown.
    val onShownState = rememberUpdatedState(onShown)
    val onHiddenState = rememberUpdatedState(onHidden)
    DisposableEffect(lifecycleOwner) {
        // Only ON_START and ON_STOP are forwarded; ON_RESUME, ON_PAUSE and the rest are ignored,
        // so visibility does not change when another window takes focus without stopping the
        // activity.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> onShownState.value()
                Lifecycle.Event.ON_STOP -> onHiddenState.value()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // addObserver replays the current state, so a launch while already
        // STARTED gets ON_START without waiting for another transition.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // The dispose call covers the screen leaving composition while still started, where no
            // ON_STOP will come. If ON_STOP has already fired, onHidden runs a second time here,
            // so onHidden can be called twice in a row.
            onHiddenState.value()
        }
    }
}

/**
 * The board-voice sheet: searching, not found, choosing a board, a board
 * that is too old, and the live control.
 *
 * [onShown]/[onHidden] follow the screen's lifecycle; see
 * [VisibleWhileStarted].
 */
@Composable
fun BoardVoiceScreen(
    state: BoardVoiceState,
    actions: BoardVoiceActions,
    onShown: () -> Unit = {},
    onHidden: () -> Unit = {},
) {
    // Visibility tracking is set up before the layout, so it applies to every state, including
    // Searching and NotFound.
    VisibleWhileStarted(onShown = onShown, onHidden = onHidden)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Board voice", style = MaterialTheme.typography.headlineSmall)

        // Searching and NotFound are matched by equality as single values, and the other three
        // states by type because they carry data.
        when (state) {
            BoardVoiceState.Searching -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.testTag("bv-searching"))
                    Text(
                        "Looking for the board's voice…",
                        modifier = Modifier.padding(start = 16.dp),
                    )
                }
            }

            BoardVoiceState.NotFound -> {
                Text(BoardVoiceCopy.NOT_FOUND, modifier = Modifier.testTag("bv-not-found"))
                Button(onClick = actions.onSearch, modifier = Modifier.testTag("bv-search")) {
                    Text("Search again")
                }
            }

            is BoardVoiceState.Choose -> {
                Text("Which board?")
                // Each board row passes its own VoicePi to onChoose. An empty pis list shows only
                // the heading and the search button.
                for (pi in state.pis) {
                    Text(
                        text = "${pi.name} · ${pi.address}",
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { actions.onChoose(pi) }
                            .padding(vertical = 12.dp)
                            .testTag("bv-pi-${pi.address}"),
                    )
                }
                OutlinedButton(onClick = actions.onSearch, modifier = Modifier.testTag("bv-search")) {
                    Text("Search again")
                }
            }

            is BoardVoiceState.TooOld -> {
                PiLine(state.pi)
                Text(
                    BoardVoiceCopy.TOO_OLD,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.testTag("bv-too-old"),
                )
                // With enabled false, the switch and every auto-off chip are disabled. Only search
                // and close can fire from this branch.
                Controls(
                    status = VoicePiStatus(), // no live status in this view
                    enabled = false,
                    actions = actions,
                )
                OutlinedButton(onClick = actions.onSearch, modifier = Modifier.testTag("bv-search")) {
                    Text("Try another board")
                }
            }

            is BoardVoiceState.Ready -> Ready(state, actions)
        }

        // Close sits outside the when, so it appears under every state.
        OutlinedButton(onClick = actions.onClose, modifier = Modifier.testTag("bv-close")) {
            Text("Close")
        }
    }
}

@Composable
private fun PiLine(pi: VoicePi) {
    Text(
        "${pi.name} · ${pi.address}",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.testTag("bv-pi"),
    )
}

@Composable
private fun Ready(state: BoardVoiceState.Ready, actions: BoardVoiceActions) {
    val s = state.status
    PiLine(state.pi)
    // While busy is true, the switch and chips are disabled and the room rows below stop taking
    // clicks; they come back when a state with busy false arrives.
    Controls(s, enabled = !state.busy, actions = actions)

    // Keyed on the structured reason, never the detail string.
    val minutes = s.autoOffMinutes
    // All three conditions must hold: reason "auto_off", non-null minutes, and minutes being one
    // of AUTO_OFF_CHOICES. For example, reason "auto_off" with null minutes, or with a value
    // outside the choices, shows nothing.
    if (s.reason == "auto_off" && minutes != null
        && minutes in VoicePiApi.AUTO_OFF_CHOICES
    ) {
        Text(
            BoardVoiceCopy.turnedOff(minutes),
            color = MaterialTheme.colorScheme.tertiary,
            modifier = Modifier.testTag("bv-auto-off-msg"),
        )
    }

    // The blind warning depends only on autoOffBlind and can show alongside the auto-off message
    // and state.message.
    if (s.autoOffBlind) {
        Text(
            BoardVoiceCopy.BLIND,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.testTag("bv-blind"),
        )
    }

    // Any non-null message is shown in the error colour, whatever the status says.
    state.message?.let {
        Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("bv-message"))
    }

    HorizontalDivider()
    Text("Room", style = MaterialTheme.typography.titleMedium)
    // Rooms are listed only when signed in; otherwise a prompt and a sign-in button replace them.
    // When signed in with an empty rooms list, only the "Room" heading shows.
    if (state.signedIn) {
        for (room in state.rooms) {
            // The check mark follows status.roomId, not the tap, so it moves only when a new
            // status arrives after onPickRoom.
            val selected = room.id == s.roomId
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !state.busy) { actions.onPickRoom(room) }
                    .padding(vertical = 12.dp)
                    .testTag("bv-room-${room.id}"),
            ) {
                Text(room.name, modifier = Modifier.weight(1f))
                if (selected) {
                    Text("✓", color = MaterialTheme.colorScheme.primary)
                }
            }
        }
    } else {
        Text(BoardVoiceCopy.SIGN_IN, modifier = Modifier.testTag("bv-sign-in-copy"))
        OutlinedButton(onClick = actions.onSignIn, modifier = Modifier.testTag("bv-sign-in")) {
            Text("Sign in")
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Controls(status: VoicePiStatus, enabled: Boolean, actions: BoardVoiceActions) {
    val roomLabel = status.roomName
    // Without a room name, the label asks the user to pick a room, whatever voiceOn says. With a
    // room, voiceOn chooses between the in-call label for that room and the off label; for
    // example, roomName "Lab" with voiceOn true gives inCall("Lab").
    val switchLabel = when {
        roomLabel == null -> BoardVoiceCopy.PICK_ROOM_FIRST
        status.voiceOn -> BoardVoiceCopy.inCall(roomLabel)
        else -> BoardVoiceCopy.OFF
    }
    // The switch needs both the caller's flag and a known room name, so it stays disabled until a
    // room is set. It uses filled colours when voice is on and tonal colours when off.
    Button(
        onClick = actions.onToggle,
        enabled = enabled && roomLabel != null,
        modifier = Modifier.fillMaxWidth().height(56.dp).testTag("bv-switch"),
        colors = if (status.voiceOn) {
            ButtonDefaults.buttonColors()
        } else {
            ButtonDefaults.filledTonalButtonColors()
        },
    ) { Text(switchLabel) }

    Text("Turn off after", style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One chip is shown per AUTO_OFF_CHOICES entry, in that order. A chip is selected when
        // autoOffMinutes equals its value, so a null or unlisted value selects none. Chips follow
        // enabled but, unlike the switch, do not need a room name.
        for (m in VoicePiApi.AUTO_OFF_CHOICES) {
            FilterChip(
                selected = status.autoOffMinutes == m,
                onClick = { actions.onAutoOff(m) },
                label = { Text(BoardVoiceCopy.afterLabel(m)) },
                modifier = Modifier.testTag("bv-auto-off-$m"),
                enabled = enabled,
            )
        }
    }
}
