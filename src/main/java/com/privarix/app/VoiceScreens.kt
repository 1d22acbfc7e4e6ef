/*
 * Chooses which voice screen to compose from the session state and a sign-in flag that the caller
 * owns and sets through setSigningIn. It wires the join screen's callbacks to the view model,
 * routing both join paths through the activity's requestVoicePermissions.
 */
package com.privarix.app

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.privarix.app.session.ConnectionState
import com.privarix.app.session.PrivaRixViewModel
import com.privarix.app.session.UiState
import com.privarix.app.ui.JoinScreen
import com.privarix.app.ui.MatchScreen
import com.privarix.app.ui.RoomActions
import com.privarix.app.ui.RoomScreen
import com.privarix.app.web.Role
import com.privarix.app.web.UrlPolicy

/**
 * The voice room's screens: the join screen until connected, then the room. Sign-in opens the
 * account page in the in-app browser; closing it reloads the player's rooms.
 */
@Composable
fun VoiceScreens(
    vm: PrivaRixViewModel,
    activity: MainActivity,
    versionName: String,
    state: UiState,
    signingIn: Boolean,
    setSigningIn: (Boolean) -> Unit,
    onChangeRole: (() -> Unit)?,
    roomActions: RoomActions,
) {
    // The branches are checked in order, so while signingIn is true the browser stays on top even
    // if the session is already connected.
    when {
        signingIn -> {
            // The back button and onBackground both use this one lambda, so either way of leaving
            // clears the flag and reloads the room list.
            val close = { setSigningIn(false); vm.refreshMyRooms() }
            BackHandler { close() }
            MatchScreen(
                startUrl = UrlPolicy.ACCOUNT_PAGE,
                role = Role.MATCH,
                onNav = activity::handleNav,
                onReturnPage = {},
                onBackground = close,
            )
        }
        state.connectionState == ConnectionState.CONNECTED -> RoomScreen(state, roomActions, versionName)
        else -> {
            // Keyed on Unit, so it fires once each time this branch enters the composition (first
            // show, after a disconnect, after the browser closes), not on every state change.
            LaunchedEffect(Unit) { vm.refreshMyRooms() }
            JoinScreen(
                initialName = state.savedName,
                initialToken = state.savedToken,
                isConnecting = state.connectionState == ConnectionState.CONNECTING,
                error = state.error,
                versionName = versionName,
                onJoin = { token, name -> activity.requestVoicePermissions { vm.connect(token, name) } },
                onClearError = vm::clearError,
                onChangeRole = onChangeRole,
                rooms = state.myRooms,
                signedIn = state.signedIn,
                initialRoomId = state.savedRoomId,
                onJoinRoom = { id, roomName, name ->
                    activity.requestVoicePermissions { vm.connectRoom(id, roomName, name) }
                },
                onSignIn = { setSigningIn(true) },
                roomsState = state.roomsState,
                savedRoomName = state.savedRoomName,
                onRetryRooms = vm::refreshMyRooms,
            )
        }
    }
}
