/*
 * Compose root that shows exactly one screen, chosen by a chain of flags checked in priority
 * order: the Board's Voice Room sign-in browser, the Board's Voice Room, the board-linking screen,
 * the role chooser, the voice-only screens, full-screen voice opened from the match room, and
 * otherwise the match browser with its overlay. PrivaRixViewModel state feeds the voice screens
 * and the overlay, while the Board's Voice Room runs on its own view model obtained from the
 * activity. Board search and linking run as coroutines on the composition scope and report
 * progress through callbacks that overwrite the link state LinkBoardScreen draws. The role lives
 * in composition state, is mirrored to activity.currentRole and is applied to the view model.
 */
package com.privarix.app

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.privarix.app.board.BoardHello
import com.privarix.app.board.LinkState
import com.privarix.app.session.PrivaRixViewModel
import com.privarix.app.settings.Prefs
import com.privarix.app.ui.BoardVoiceActions
import com.privarix.app.ui.BoardVoiceScreen
import com.privarix.app.ui.LinkBoardScreen
import com.privarix.app.ui.MatchOverlay
import com.privarix.app.ui.MatchScreen
import com.privarix.app.ui.RoleScreen
import com.privarix.app.ui.RoomActions
import com.privarix.app.ui.SheetActions
import com.privarix.app.web.Role
import com.privarix.app.web.UrlPolicy
import com.privarix.app.web.defaultRole
import kotlinx.coroutines.launch

@Composable
fun MainActivityContent(activity: MainActivity, versionName: String) {
    // The instance is stored on the activity on every recomposition, so activity code reaches the
    // same view model the UI observes.
    val vm: PrivaRixViewModel = viewModel<PrivaRixViewModel>().also { activity.viewModelRef = it }
    val state by vm.state.collectAsState()
    val actions = remember(vm) { activity.roomActions(vm) }
    val prefs = remember { Prefs(activity) }
    // Starts from the saved role; null means none was saved, which makes the chooser show at first
    // launch.
    var role by remember { mutableStateOf(prefs.role) }
    var chooser by remember { mutableStateOf(role == null) }
    var voiceFullScreen by remember { mutableStateOf(false) }
    var voiceSheetOpen by remember { mutableStateOf(false) }
    // "Link a board" screen; leaving it never disconnects.
    var linking by remember { mutableStateOf(false) }
    var link by remember { mutableStateOf<LinkState>(LinkState.Searching) }
    val scope = rememberCoroutineScope()
    val onboarding = remember { activity.onboarding() }
    // Remembered on scope and onboarding so the lambda stays the same across recompositions; each
    // call resets link to Searching, then runSearch writes every state it reports into link.
    val search: () -> Unit = remember(scope, onboarding) {
        {
            link = LinkState.Searching
            scope.launch { runSearch(onboarding) { link = it } }
        }
    }
    // Opening the link screen always starts a fresh search, so stale results from an earlier visit
    // are replaced.
    val openLink: () -> Unit = remember(search) { { linking = true; search() } }

    // Board's Voice Room keeps its own view model and sign-in state,
    // separate from PrivaRixViewModel.
    var boardVoice by remember { mutableStateOf(false) }
    // True while the in-app browser for the Board's Voice Room sign-in is showing.
    var boardVoiceSigningIn by remember { mutableStateOf(false) }
    val boardVoiceVm = remember { activity.boardVoiceViewModel(prefs, scope) }
    val boardVoiceState by boardVoiceVm.state.collectAsState()
    val openBoardVoice: () -> Unit = remember(boardVoiceVm) {
        { boardVoice = true; boardVoiceVm.search() }
    }

    // The Working message with the board's name shows at once; runPick then replaces it through
    // the same callback used by search.
    val pickBoard: (BoardHello) -> Unit = remember(scope, onboarding) {
        { b ->
            link = LinkState.Working("Linking ${b.boardName}…")
            scope.launch { runPick(onboarding, b) { link = it } }
        }
    }

    // Assigned on each recomposition, so the activity sees the saved role even before the user
    // picks one.
    activity.currentRole = role
    // Re-apply the current role whenever it changes, including the one read back from prefs.
    LaunchedEffect(role) { vm.applyRole(role ?: return@LaunchedEffect) }
    var signingIn by remember { mutableStateOf(false) }
    // Shared by the VOICE and BOTH branches so both use the same signingIn state; the BOTH branch
    // passes null for onChangeRole.
    val voiceScreens: @Composable (onChangeRole: (() -> Unit)?, roomActions: RoomActions) -> Unit =
        { onChangeRole, roomActions ->
            VoiceScreens(vm, activity, versionName, state, signingIn, { signingIn = it },
                onChangeRole, roomActions)
        }
    when {
        // Board's Voice Room sign-in takes over the whole screen as an in-app browser.
        boardVoice && boardVoiceSigningIn -> {
            // Closing the browser also asks the Board's Voice Room view model to refresh its rooms
            // after sign-in.
            val closeBrowser: () -> Unit = remember(boardVoiceVm) {
                { boardVoiceSigningIn = false; boardVoiceVm.refreshRooms() }
            }
            BackHandler { closeBrowser() }
            // MatchScreen doubles as the sign-in browser with a fixed start page; onReturnPage is
            // a no-op, so pages visited here never overwrite prefs.returnUrl.
            MatchScreen(
                startUrl = "https://app.example/account",
                role = Role.MATCH,
                onNav = remember(activity) { activity::handleNav },
                onReturnPage = remember { {} },
                onBackground = closeBrowser,
            )
        }
        boardVoice -> {
            // The board view model is closed before the flag is cleared, which drops back to
            // whichever branch matches next.
            val closeBoardVoice: () -> Unit = remember(boardVoiceVm) {
                { boardVoiceVm.close(); boardVoice = false }
            }
            BackHandler { closeBoardVoice() }
            // Polling is tied to the screen's onShown and onHidden callbacks, so it only runs
            // while the screen reports itself visible.
            BoardVoiceScreen(
                state = boardVoiceState,
                actions = BoardVoiceActions(
                    onSearch = remember(boardVoiceVm) { boardVoiceVm::search },
                    onChoose = remember(boardVoiceVm) { boardVoiceVm::choose },
                    onPickRoom = remember(boardVoiceVm) { boardVoiceVm::pickRoom },
                    onToggle = remember(boardVoiceVm) { boardVoiceVm::toggle },
                    onAutoOff = remember(boardVoiceVm) { boardVoiceVm::setAutoOff },
                    onSignIn = remember { { boardVoiceSigningIn = true } },
                    onClose = closeBoardVoice,
                ),
                onShown = remember(boardVoiceVm) { boardVoiceVm::startPolling },
                onHidden = remember(boardVoiceVm) { boardVoiceVm::stopPolling },
            )
        }
        // Checked before the chooser, so linking works from the role screen even when no role is
        // saved yet.
        linking -> {
            BackHandler { linking = false }
            LinkBoardScreen(link, onSearch = search, onPick = pickBoard,
                onClose = { linking = false })
        }
        chooser || role == null -> {
            // Back only dismisses the chooser when a role exists; with no role, this handler is
            // disabled.
            BackHandler(enabled = role != null) { chooser = false }
            val pickRole: (Role) -> Unit = remember(vm, activity) {
                { picked ->
                    vm.applyRole(picked)
                    role = picked
                    activity.currentRole = picked
                    chooser = false
                }
            }
            // With no saved role, a default based on smallestScreenWidthDp is preselected.
            RoleScreen(role ?: defaultRole(activity.resources.configuration.smallestScreenWidthDp),
                pickRole, versionName, openLink, openBoardVoice)
        }
        role == Role.VOICE -> {
            val changeRole: () -> Unit = remember { { chooser = true } }
            voiceScreens(changeRole, actions)
        }
        // Back and the room's leave action both clear voiceFullScreen, returning to the match
        // screen.
        role == Role.BOTH && voiceFullScreen -> {
            // Voice screens opened from the match room; leaving them returns to the match.
            val backToMatch: () -> Unit = remember { { voiceFullScreen = false } }
            BackHandler { backToMatch() }
            voiceScreens(null, actions.copy(onLeave = backToMatch))
        }
        else -> {
            // role cannot be null here because the chooser branch above catches null.
            val currentRole = role!!
            // The match browser reopens at the last page it reported, which onReturnPage saves to
            // prefs.
            val startUrl = UrlPolicy.startPage(prefs.returnUrl)
            // Going to the background moves the task back rather than finishing the activity.
            MatchScreen(startUrl, currentRole,
                onNav = remember(activity) { activity::handleNav },
                onReturnPage = remember(prefs) { { prefs.returnUrl = it } },
                onBackground = remember(activity) { { activity.moveTaskToBack(true) } },
                overlay = {
                    MatchOverlay(currentRole, state,
                        sheetOpen = voiceSheetOpen,
                        onSheet = { voiceSheetOpen = it },
                        onVoiceRoom = { voiceFullScreen = true },
                        onChangeRole = { chooser = true },
                        sheetActions = SheetActions(vm::setSheetOpponentVolume, vm::setSheetCallerVolume,
                            vm::toggleMic, vm::toggleRadio, vm::setRadioVolume),
                        versionName = versionName,
                        onLinkBoard = openLink, onBoardVoice = openBoardVoice)
                },
                appVersion = versionName)
        }
    }
}
