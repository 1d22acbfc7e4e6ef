/*
 * Robolectric UI tests that launch MainActivity, or replace its content, and drive the screens
 * through Compose test tags and visible text. They cover the role chooser and its saved choice,
 * the both-mode menu with a voice handoff link, when the join button is enabled, the match
 * WebView's clients, the link-board and board-voice screens, and a full voice room on a mocked
 * room and fake hub with mute, audio settings, leave and the radio. Values written to Prefs before
 * launch set up what the activity reads when it starts.
 */
package com.privarix.app

import android.Manifest
import android.app.Application
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties.ProgressBarRangeInfo
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.privarix.app.network.MyRoom
import com.privarix.app.session.ConnectionState
import com.privarix.app.session.FakeHub
import com.privarix.app.session.PrivaRixViewModel
import com.privarix.app.session.mockRoom
import com.privarix.app.session.testDeps
import com.privarix.app.settings.Prefs
import com.privarix.app.ui.JoinScreen
import com.privarix.app.ui.MatchScreen
import com.privarix.app.ui.theme.PrivaRixTheme
import com.privarix.app.web.Role
import com.privarix.app.web.linkRequest
import dev.jdtech.mpv.MPVLib
import io.livekit.android.room.Room
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Each test gets a new Application, but AndroidViewModelFactory keeps the first one it saw. */
    @Before
    fun forgetTheLastTestsApplication() {
        // Reflection clears the factory's private static _instance, so the next view model is
        // built with this test's Application rather than one from an earlier test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun chooserSavesVoiceAndTheNextStartOpensTheJoinScreen() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithTag("role-VOICE").performClick()
        compose.onNodeWithTag("role-continue").performClick()
        compose.onNodeWithTag("join-name").assertExists()
        // The chosen role is persisted as well as shown, which is what the recreate step below
        // depends on.
        assertEquals(Role.VOICE, Prefs(app).role)

        // After recreation the saved role is read back, so the chooser is skipped and the join
        // screen appears directly.
        scenario.recreate()
        compose.onNodeWithTag("join-name").assertExists()
        compose.onNodeWithTag("role-continue").assertDoesNotExist()
    }

    /**
     * Grants recording, Bluetooth-connect and notification permissions through the Robolectric
     * shadow application before any join is attempted.
     */
    private fun grantVoicePermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS,
    )

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null when there
     * is none.
     */
    private fun webView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun bothModeMenuOffersVoiceAndAHandoffLinkJoinsWithItsToken() {
        // The hub answers a single request with 404; the test checks only that the token is saved
        // and that the state has left DISCONNECTED, not how the join ends.
        val hub = MockWebServer().apply { enqueue(MockResponse().setResponseCode(404)) }
        Prefs(app).apply { role = Role.BOTH; playerName = "Ann"; hubUrl = hub.url("/").toString() }
        grantVoicePermissions()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithTag("match-menu").performClick()
        compose.onNodeWithText("Voice room").assertExists()
        // Choosing Voice from the menu opens a sheet, checked through its opponent tag.
        compose.onNodeWithText("Voice").performClick()
        compose.onNodeWithTag("sheet-opponent").assertExists()

        scenario.onActivity { activity ->
            val view = webView(activity.window.decorView)!!
            // Calling the client directly stands in for the player tapping the link; UrlPolicy
            // turns this URL into a handoff carrying the token AB12CD.
            view.webViewClient.shouldOverrideUrlLoading(view, linkRequest("https://venue.example/voice/handoff?token=AB12CD"))
            assertEquals("AB12CD", Prefs(app).token)
            assertNotEquals(ConnectionState.DISCONNECTED, activity.viewModelRef!!.state.value.connectionState)
        }
        hub.shutdown()
    }

    @Test
    fun joinStaysDisabledWithoutAName() {
        Prefs(app).role = Role.VOICE
        ActivityScenario.launch(MainActivity::class.java)
        // A token alone must not enable Join while the name field stays empty.
        compose.onNodeWithTag("join-token").performTextReplacement("AB12CD")
        compose.onNodeWithText("Join").assertIsNotEnabled()
    }

    @Test
    fun signedInPlayerWithoutASavedNameTypesAWholeName() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity ->
            activity.setContent {
                PrivaRixTheme {
                    // JoinScreen is composed on its own with empty name and token, signed in, and
                    // one listed room.
                    JoinScreen("", "", false, null, onJoin = { _, _ -> }, onClearError = {},
                        rooms = listOf(MyRoom("r-oak", "Oak Room")), signedIn = true)
                }
            }
        }
        // Replacing "A" with "Ann" checks that the full typed name, not only the first character,
        // is what enables the room's join button.
        compose.onNodeWithTag("join-name").performTextReplacement("A")
        compose.onNodeWithTag("join-name").performTextReplacement("Ann")
        compose.onNodeWithText("Join Oak Room").assertIsEnabled()
        // Closed, so this activity's composition cannot keep the next test's from going idle.
        scenario.close()
    }

    @Test
    fun matchViewIsNotDebuggableInAReleaseBuildAndTakesANewRolesClients() {
        var debugging: Boolean? = null
        var view: WebView? = null
        // role is snapshot state, so assigning it below recomposes MatchScreen with the new role.
        var role by mutableStateOf(Role.MATCH)
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            activity.setContent {
                MatchScreen("https://venue.example/", role, {}, {}, {}, onWebView = { view = it },
                    enableDebugging = { debugging = it })
            }
        }
        compose.waitForIdle()
        // The screen reports false to enableDebugging in the build under test.
        assertEquals(false, debugging)
        val matchClient = view!!.webViewClient
        role = Role.BOTH
        compose.waitForIdle()
        // After the role changes the WebView carries a different client object, so clients are
        // rebuilt for each role.
        assertNotSame(matchClient, view!!.webViewClient)
    }

    @Test
    fun linkScreenFromTheChooserAsksForSignInFirst() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithTag("role-link-board").performClick()
        // Polls for up to five seconds until the retry button appears, since the link screen
        // reaches that state asynchronously.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("link-retry").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Sign in on dart-room.com first").assertExists()
    }

    @Test
    fun boardVoiceSaysNoneWasFoundAndOffersToSearchAgain() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithTag("role-board-voice").performClick()
        // Ten seconds gives the Wi-Fi search time to finish and report that nothing answered.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("bv-not-found").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("No board voice found on this Wi-Fi.").assertExists()
        compose.onNodeWithText("Search again").assertExists()
    }

    /** The voice screens as MainActivity joins them, on a session with a mocked room; joins with a token as a user does. */
    private fun joinFromTheJoinScreen(room: Room, hub: FakeHub) {
        grantVoicePermissions()
        // The view model gets test dependencies: the mocked room and a lambda that always returns
        // this FakeHub.
        val vm = PrivaRixViewModel(app, testDeps(room, { hub }))
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            activity.setContent {
                PrivaRixTheme {
                    val state by vm.state.collectAsState()
                    // Not signing in and no change-role callback, so only the join and room
                    // branches of VoiceScreens are exercised.
                    VoiceScreens(vm, activity, "", state, false, {}, null, activity.roomActions(vm))
                }
            }
        }
        compose.onNodeWithTag("join-name").performTextReplacement("Ann")
        compose.onNodeWithTag("join-token").performTextReplacement("AB12CD")
        compose.onNodeWithText("Join").performClick()
    }

    @Test
    @Config(qualifiers = "h1000dp")
    fun roomScreenMutesTheMicOpensAudioSettingsAndLeaves() {
        val room = mockRoom()
        val hub = FakeHub()
        // A hands-free headset (SCO only) beside the speaker, with Bluetooth preferred.
        Prefs(app).bluetoothPreferred = true
        shadowOf(app.getSystemService(AudioManager::class.java)).setOutputDevices(listOf(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(),
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()))
        joinFromTheJoinScreen(room, hub)
        compose.onNodeWithText("Oak Room").assertExists()
        compose.onNodeWithText("Output: BT SCO", substring = true).assertExists()
        // The local participant is labelled "You" in the room.
        compose.onNodeWithText("You").assertExists()

        compose.onNodeWithContentDescription("Mute").performClick()
        // runBlocking because setMicrophoneEnabled is a suspend function, so verifying it needs a
        // coroutine.
        runBlocking { verify(room.localParticipant).setMicrophoneEnabled(false) }
        compose.onNodeWithText("Muted").assertExists()

        compose.onNodeWithContentDescription("Change audio settings").performClick()
        compose.onNodeWithText("Audio settings").assertExists()
        compose.onNodeWithText("Done").performClick()
        compose.onNodeWithText("Audio settings").assertDoesNotExist()

        compose.onNodeWithText("Leave").performClick()
        // FakeHub records each call as text; leaving sends the room id r-oak and device id dev-1
        // supplied by the test setup.
        assertEquals("leave r-oak dev-1", hub.calls.last())
        // After leaving, the screen falls back to the join screen.
        compose.onNodeWithTag("join-name").assertExists()
    }

    @Test
    @Config(qualifiers = "h1000dp")
    fun roomRadioPlaysSwitchesStationTakesItsVolumeAndStops() {
        joinFromTheJoinScreen(mockRoom(), FakeHub())
        compose.onNodeWithText("Play Lounge").performClick()
        compose.onNodeWithText("Stop Lounge").assertExists()
        // The mpv player's media-title is expected to equal the Lounge station's stream URL.
        assertEquals("http://radio/lounge", MPVLib.getPropertyString("media-title"))

        compose.onNodeWithText("Station").performClick()
        compose.onNodeWithText("Jazz").performClick()
        compose.onNodeWithText("Stop Jazz").assertExists()
        assertEquals("http://radio/jazz", MPVLib.getPropertyString("media-title"))

        // The radio's slider is the one with the 0..1 range (the voice slider's is 0..2).
        compose.onNode(SemanticsMatcher("radio volume") { it.config.getOrNull(ProgressBarRangeInfo)?.range == 0f..1f })
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.25f) }
        // The slider's 0.25 reaches mpv as the volume "25", on a 0 to 100 scale.
        assertEquals("25", MPVLib.getPropertyString("volume"))

        compose.onNodeWithText("Stop Jazz").performClick()
        compose.onNodeWithText("Play Jazz").assertExists()
        // After Stop, mpv reports that it is idle.
        assertEquals(true, MPVLib.getPropertyBoolean("idle-active"))
    }
}
