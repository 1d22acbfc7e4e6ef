package com.privarix.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.webkit.CookieManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.privarix.app.board.BoardFinder
import com.privarix.app.board.FindResult
import com.privarix.app.board.Finder
import com.privarix.app.board.HttpBridgeLan
import com.privarix.app.board.HttpLanProbe
import com.privarix.app.board.Onboarding
import com.privarix.app.board.SessionBoardHub
import com.privarix.app.board.localPrefix
import com.privarix.app.board.nsdAddresses
import com.privarix.app.network.HubApi
import com.privarix.app.session.BoardVoiceViewModel
import com.privarix.app.session.PrivaRixViewModel
import com.privarix.app.settings.Prefs
import com.privarix.app.ui.RoomActions
import com.privarix.app.ui.theme.PrivaRixTheme
import com.privarix.app.voicepi.VoicePiApi
import com.privarix.app.voicepi.VoicePiFinder
import com.privarix.app.voicepi.nsdVoiceAddresses
import com.privarix.app.web.Nav
import com.privarix.app.web.Role
import kotlinx.coroutines.CoroutineScope

class MainActivity : ComponentActivity() {

    // Set from the composition; lets the voice handoff (a plain callback) reach the hub.
    internal var viewModelRef: PrivaRixViewModel? = null

    // The role currently loaded; null until one is reported. The voice handoff is handled
    // only while this is BOTH.
    internal var currentRole: Role? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // versionName can be null, so an empty string is shown instead.
        val version = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        setContent {
            PrivaRixTheme {
                MainActivityContent(this, version)
            }
        }
    }

    // Board onboarding wiring.
    internal fun onboarding(): Onboarding = Prefs(this).hubUrl.let { hubUrl ->
        Onboarding(
            finder = object : Finder {
                // A new BoardFinder and local prefix are built on every find, so a network change
                // since the last scan is picked up.
                override fun find(): FindResult = BoardFinder(
                    probe = HttpLanProbe(),
                    nsd = { nsdAddresses(this@MainActivity) },
                ).find(localPrefix(this@MainActivity))
            },
            hub = SessionBoardHub(hubUrl),
            bridge = HttpBridgeLan(),
            hasSession = { SessionBoardHub.hasSession(hubUrl) },
        )
    }

    internal fun boardVoiceViewModel(
        prefs: Prefs,
        scope: CoroutineScope,
    ): BoardVoiceViewModel {
        val vpFinder = VoicePiFinder(
            probe = VoicePiFinder.Companion::httpProbe,
            nsd = { nsdVoiceAddresses(this@MainActivity) },
        )
        // If HubApi rejects the stored hub URL, the fixed default hub is used instead.
        return BoardVoiceViewModel(
            finder = vpFinder,
            // Same prefix derivation as the picker.
            prefix = { localPrefix(this@MainActivity) },
            apiFor = { address -> VoicePiApi.forAddress(address) },
            hub = runCatching { HubApi(prefs.hubUrl) }
                .getOrElse { HubApi("https://board-hub.example") },
            prefs = prefs,
            // Same session the WebView authenticates with; "" while signed out or unreadable.
            cookie = {
                runCatching { CookieManager.getInstance().getCookie("https://board-hub.example").orEmpty() }
                    .getOrDefault("")
            },
            scope = scope,
        )
    }

    internal fun handleNav(nav: Nav) {
        when (nav) {
            Nav.Load -> Unit // nothing to do natively
            is Nav.External -> runCatching {
                // runCatching swallows the failure when no installed app can open the URL.
                startActivity(
                    Intent(Intent.ACTION_VIEW, android.net.Uri.parse(nav.url))
                        .addCategory(Intent.CATEGORY_BROWSABLE),
                )
            }
            is Nav.VoiceHandoff -> {
                // Handoff only from BOTH; otherwise the request is ignored.
                if (currentRole != Role.BOTH) return
                // Before the first composition sets the reference, the handoff is dropped.
                val vm = viewModelRef ?: return
                // Token and name are captured now because the connect may run later, after the
                // permission results.
                val token = nav.token
                // A blank player name falls back to "Player".
                val playerName = Prefs(this@MainActivity).playerName
                    .ifBlank { "Player" }
                // Ask the missing runtime permissions first; the connect runs once the results are in.
                requestVoicePermissions { vm.connect(token, playerName) }
            }
            is Nav.Refuse ->
                nav.note?.let { Toast.makeText(this@MainActivity, it, Toast.LENGTH_SHORT).show() }
        }
    }

    internal fun roomActions(vm: PrivaRixViewModel): RoomActions = RoomActions(
        vm::toggleMic,
        vm::toggleRadio,
        vm::selectRadioStream,
        vm::setRadioVolume,
        vm::setVoiceVolume,
        vm::setParticipantVolume,
        vm::toggleBluetooth,
        vm::switchAudioQuality,
        { startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) },
        vm::disconnect,
        { moveTaskToBack(true) },
    )

    private var afterPermissions: (() -> Unit)? = null

    /**
     * Registered as a property initializer so it exists before the activity starts, which the
     * activity-result API requires. Any result, granted or not, runs the pending continuation once
     * and then clears it.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        afterPermissions?.invoke()
        afterPermissions = null
    }

    // Request (at point of use) the runtime permissions for the active path before it starts.
    // Missing ones are requested together; the path continues once every result is in, whatever
    // the answers.
    internal fun requestVoicePermissions(then: () -> Unit) {
        // Permissions below their SDK level are skipped. On API 31, RECORD_AUDIO and
        // BLUETOOTH_CONNECT are checked and POST_NOTIFICATIONS (API 33) is not.
        val missing = RUNTIME_PERMISSIONS
            .filter { (perm, minSdk) -> Build.VERSION.SDK_INT >= minSdk && !isGranted(perm) }
            .map { it.first }
        // Nothing missing means the path runs at once, without the system dialog.
        if (missing.isEmpty()) {
            then()
        } else {
            // Only one continuation is held; a second request before the first results arrive
            // replaces it, so only the later connect runs.
            afterPermissions = then
            permissionLauncher.launch(missing.toTypedArray())
        }
    }

    private fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) ==
            PackageManager.PERMISSION_GRANTED

    private companion object {

        // Runtime permissions, each with the SDK level from which it has to be requested.
        val RUNTIME_PERMISSIONS = listOf(
            Manifest.permission.RECORD_AUDIO to Build.VERSION_CODES.M,
            Manifest.permission.BLUETOOTH_CONNECT to Build.VERSION_CODES.S,
            Manifest.permission.POST_NOTIFICATIONS to Build.VERSION_CODES.TIRAMISU,
        )
    }
}
