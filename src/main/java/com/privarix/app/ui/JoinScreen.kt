/*
 * Renders the join screen, where a player supplies a display name and either a typed room token or
 * one of their rooms, and then calls onJoin or onJoinRoom. The name, the name-editing flag, the
 * token, whether the token field is open and the picked room id are held in saveable state. On
 * every recomposition these derive the shown rooms, the selected room, whether the token path is
 * used and whether joining is allowed. Signed-in players get a RoomCard or a Notice chosen by
 * RoomsState, while anonymous players are offered sign-in below the join button. Both text inputs
 * go through JoinField.
 */
package com.privarix.app.ui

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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privarix.app.R
import com.privarix.app.network.MyRoom
import com.privarix.app.session.RoomsState

/**
 * Parameters are read on each recomposition, but the saveable state below reads initialName,
 * initialToken and initialRoomId only when it is first created. Later changes to those three
 * values do not reset what the player has typed or picked. roomsState defaults from signedIn:
 * READY when signed in, SIGNED_OUT otherwise.
 */
@Composable
fun JoinScreen(
    initialName: String,
    initialToken: String,
    isConnecting: Boolean,
    error: String?,
    versionName: String = "",
    onJoin: (token: String, name: String) -> Unit,
    onClearError: () -> Unit,
    onChangeRole: (() -> Unit)? = null,
    // Signed-in players see their own room(s) instead of a token to type; anonymous play
    // is the fallback.
    rooms: List<MyRoom> = emptyList(),
    signedIn: Boolean = false,
    // The room pre-selected in the picker.
    initialRoomId: String = "",
    onJoinRoom: (roomId: String, roomName: String, displayName: String) -> Unit = { _, _, _ -> },
    onSignIn: (() -> Unit)? = null,
    roomsState: RoomsState = if (signedIn) RoomsState.READY else RoomsState.SIGNED_OUT,
    // The last-known room name, shown as a placeholder room while the room list loads.
    savedRoomName: String = "",
    onRetryRooms: () -> Unit = {},
) {
    // rememberSaveable has no key, so this name survives configuration changes and is never
    // overwritten by a later initialName.
    var name by rememberSaveable { mutableStateOf(initialName) }
    // A signed-in player with a name sees it as a one-line header until they choose to
    // change it; one who starts without a name types it in the field.
    var editingName by rememberSaveable { mutableStateOf(initialName.isBlank()) }

    // Starts empty when rooms are already known, so a linked room is joined without typing.
    var token by rememberSaveable { mutableStateOf(if (rooms.isEmpty()) initialToken else "") }
    // Whether the code field is opened next to a room; starts open when a code is filled in.
    var tokenOpen by rememberSaveable { mutableStateOf(token.isNotBlank()) }
    // The saved id may match no room in the list; selection below then falls back to the first
    // room.
    var roomId by rememberSaveable { mutableStateOf(initialRoomId) }
    // No room yet: while the fetch is still in flight, show the last-known room as a
    // placeholder, but only when there's a saved id to anchor it.
    // All five must hold. The placeholder carries the saved id and name, so joining it during
    // LOADING calls onJoinRoom with those saved values.
    val shown: List<MyRoom> = if (
        rooms.isEmpty() &&
        signedIn &&
        roomsState == RoomsState.LOADING &&
        initialRoomId.isNotBlank() &&
        savedRoomName.isNotBlank()
    ) {
        // The placeholder has only an id and a name, so RoomCard shows it as a single room with no
        // dropdown.
        listOf(MyRoom(id = initialRoomId, name = savedRoomName))
    } else rooms

    // Once rooms arrive, drop the untouched initial token so the room is used instead.
    LaunchedEffect(rooms.isNotEmpty()) {
        // The effect is keyed on rooms.isNotEmpty(), so it runs once on first composition and
        // again each time that flag flips. Example: initialToken "AB12CD" with no rooms at start
        // gives token "AB12CD" and an open field. When rooms arrive, the key becomes true, the
        // token still equals the initial value, so it is cleared and the field closes. A token the
        // player has edited differs from initialToken and is kept.
        if (rooms.isNotEmpty() && token == initialToken) {
            token = ""
            tokenOpen = false
        }
    }

    // Falls back to the first shown room when roomId matches nothing. Example: roomId "" with
    // rooms [a, b] selects a; an empty list gives null, which forces the token path.
    val selected = shown.firstOrNull { it.id == roomId } ?: shown.firstOrNull()
    // A typed code wins over the picked room.
    val useToken = token.isNotBlank() || selected == null
    // The token path is the fallback: no rooms, or the player asked for "code instead".
    val codeOpen = selected == null || tokenOpen
    // Example: name "Ann", blank token and a selected room gives useToken false, so the button is
    // enabled unless connecting. With no rooms and a blank token, useToken is true and the token
    // is blank, so joining is disabled. A blank name always disables it.
    val canJoin = name.isNotBlank() && !isConnecting &&
        !(useToken && token.isBlank())

    // The same lambda backs the button and both keyboard Done actions, so they cannot disagree
    // about which path is taken. selected is non-null whenever useToken is false, so the let
    // branch runs in that case.
    val join = {
        if (useToken) {
            onJoin(token, name)
        } else {
            selected?.let { onJoinRoom(it.id, it.name, name) }
        }
    }
    // remember keeps one FocusRequester across recompositions; it is attached only to the token
    // field.
    val tokenFocus = remember { FocusRequester() }

    // The Box lets the app-mode button and the version label sit at fixed corners over the centred
    // Column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.app_name),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.headlineLarge,
            )
            Spacer(modifier = Modifier.height(40.dp))
            // Order matters. Any selected room, including the LOADING placeholder, shows the card
            // before any state notice, so FAILED or EXPIRED with rooms present still shows the
            // card. The else branch covers READY with no rooms and any other state.
            if (signedIn) {
                // Signed-in players pick from their own rooms.
                when {
                    selected != null -> RoomCard(shown, selected, onPick = { roomId = it })
                    // A fetch in flight is loading, not absence.
                    roomsState == RoomsState.LOADING -> Notice("Loading your rooms…")
                    // Retry only calls onRetryRooms; the screen changes when the caller passes new
                    // rooms or a new roomsState.
                    roomsState == RoomsState.FAILED -> {
                        Notice("Couldn't load your rooms")
                        TextButton(onClick = onRetryRooms) { Text("Retry") }
                    }
                    // The re-sign-in button appears only when a sign-in callback was supplied;
                    // otherwise the notice stands alone.
                    roomsState == RoomsState.EXPIRED -> {
                        Notice("Your sign-in has expired")
                        if (onSignIn != null) {
                            Spacer(Modifier.height(8.dp))
                            Button(
                                onClick = onSignIn,
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("Sign in again") }
                        }
                    }
                    else -> Notice("You are not in a room yet")
                }
                Spacer(modifier = Modifier.height(12.dp))
            }
            // The header needs all three conditions, so anonymous players always get the editable
            // field. Nothing here sets editingName back to false once Change is tapped.
            if (signedIn && name.isNotBlank() && !editingName) {
                // Remembered name: a one-line header with a way to change it.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Playing as $name",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    TextButton(onClick = { editingName = true }) { Text("Change") }
                }
            } else {
                // The IME action is Next when the token field follows and Done otherwise; only
                // Done triggers join, and only when canJoin holds. Each edit clears the shown
                // error.
                JoinField(
                    value = name,
                    onValueChange = { name = it; onClearError() },
                    label = stringResource(R.string.join_player_name),
                    helper = if (name.isBlank()) "Enter a name to join" else null,
                    keyboardOptions = KeyboardOptions(
                        imeAction = if (codeOpen) ImeAction.Next else ImeAction.Done,
                    ),
                    modifier = Modifier.testTag("join-name"),
                    keyboardActions = KeyboardActions(
                        onDone = { if (canJoin) join() },
                    ),
                )
                Spacer(modifier = Modifier.height(12.dp))
            }

            if (codeOpen) {
                // Each edit uppercases and trims, e.g. " ab12cd " becomes "AB12CD"; inner spaces
                // are kept. Clearing the field while a room is selected returns to the room path,
                // because useToken needs a non-blank token.
                JoinField(
                    value = token,
                    onValueChange = { token = it.uppercase().trim(); onClearError() },
                    label = stringResource(R.string.join_room_token),
                    helper = "From whoever runs the room, e.g. AB12CD",
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        imeAction = ImeAction.Done,
                    ),
                    modifier = Modifier
                        .testTag("join-token")
                        .focusRequester(tokenFocus),
                    textStyle = MaterialTheme.typography.bodyLarge.copy(
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 2.sp,
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = { if (canJoin) join() },
                    ),
                )

                // Focus is requested only when the field was opened beside a room, not in the
                // no-room fallback. LaunchedEffect(Unit) runs once each time this branch enters
                // composition, and runCatching keeps a failed focus request from throwing.
                if (tokenOpen && selected != null) {
                    LaunchedEffect(Unit) {
                        runCatching { tokenFocus.requestFocus() }
                    }
                }
            }

            // The error text comes from the caller; edits clear it through onClearError, and the
            // caller decides whether it disappears.
            if (error != null) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // The disabled colour keeps the primary hue at 30% alpha rather than the theme
            // default.
            Button(
                onClick = { join() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = canJoin,
                colors = ButtonDefaults.buttonColors(
                    disabledContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.3f),
                ),
            ) {
                // The first matching case wins. Examples: connecting gives join_connecting;
                // selected "Den" with a blank token gives "Join Den"; a typed token beside a room
                // gives "Join with token"; no room at all gives join_button.
                val joinLabel = when {
                    isConnecting -> stringResource(R.string.join_connecting)
                    selected != null && !useToken -> "Join ${selected.name}"
                    selected != null -> "Join with token"
                    else -> stringResource(R.string.join_button)
                }
                Text(
                    joinLabel,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            // The toggle appears only with a selected room. Going back clears the token and closes
            // the field, which makes useToken false again.
            if (selected != null) {
                if (!codeOpen) {
                    TextButton(onClick = { tokenOpen = true }) {
                        Text("Have a room token instead?")
                    }
                } else {
                    TextButton(
                        onClick = {
                            token = ""
                            tokenOpen = false
                            onClearError()
                        },
                    ) {
                        Text("Back to ${selected.name}")
                    }
                }
            }

            // Optional sign-in, offered below the anonymous join path.
            if (!signedIn && onSignIn != null) {
                // Sign-in is offered only to players who are not signed in and only when a
                // callback exists.
                Spacer(modifier = Modifier.height(24.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    HorizontalDivider(
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f),
                    )
                    Text(
                        "  or  ",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    HorizontalDivider(
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f),
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
                OutlinedButton(
                    onClick = onSignIn,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        "Sign in to track your stats",
                        fontSize = 16.sp,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }

        // The role switch overlays the top-end corner and is omitted when no callback is given.
        if (onChangeRole != null) {
            TextButton(
                onClick = onChangeRole,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp),
            ) {
                Text(
                    "⚙  App mode",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // A blank versionName hides the label; otherwise it is formatted into version_label.
        if (versionName.isNotBlank()) {
            Text(
                text = stringResource(R.string.version_label, versionName),
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The signed-in player's room as a card. With several rooms, tapping the card opens a
 * menu to switch between them.
 */
@Composable
private fun RoomCard(rooms: List<MyRoom>, room: MyRoom, onPick: (String) -> Unit) {
    // The menu's open flag is saveable, so an open dropdown survives configuration changes.
    var open by rememberSaveable { mutableStateOf(false) }
    // With a single room the card is neither clickable nor marked with a chevron.
    val several = rooms.size > 1
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            "YOUR ROOM",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(6.dp))
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("my-rooms")
                    .then(if (several) Modifier.clickable { open = true } else Modifier),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        room.name,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    if (several) {
                        Text("▾", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            // The menu is anchored in the same Box as the card. The current room is bold, and
            // picking a room passes its id to onPick (JoinScreen stores it as roomId) and closes
            // the menu.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                rooms.forEach { r ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                r.name,
                                fontWeight = if (r.id == room.id) FontWeight.Bold else null,
                            )
                        },
                        onClick = { onPick(r.id); open = false },
                    )
                }
            }
        }
    }
}

/** A neutral one-line notice for the signed-in room states. */
@Composable
private fun Notice(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * A single-line outlined field shared by the name and token inputs, with surface-coloured
 * backgrounds whether focused or not.
 */
@Composable
private fun JoinField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardOptions: KeyboardOptions,
    modifier: Modifier = Modifier,
    /** Supporting line under the field: what the field expects. */
    helper: String? = null,
    textStyle: TextStyle = LocalTextStyle.current,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // A null helper maps to a null supportingText slot, so no empty supporting line is reserved
    // under the field.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        textStyle = textStyle,
        label = { Text(label) },
        supportingText = helper?.let { { Text(it) } },
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = MaterialTheme.colorScheme.surface,
            unfocusedContainerColor = MaterialTheme.colorScheme.surface,
            unfocusedBorderColor = MaterialTheme.colorScheme.onSurfaceVariant,
            unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ),
    )
}
