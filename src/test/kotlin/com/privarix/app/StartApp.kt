/*
 * Reads all of its input from system properties: app.hub and app.player for the hub and sign-in,
 * app.board and app.voicepage for the addresses NSD answers give, app.steps for the script, and
 * app.shot for the picture's path. Setup runs in a fixed order: the hub URL, then the cookies,
 * then the permissions, then the NSD thread, and only then the activity launch. Each step is
 * echoed into out before it runs, and report appends the screen state after it. Nothing is written
 * until report ends, so a step that throws leaves no target/start.txt.
 */
package com.privarix.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.privarix.app.settings.Prefs
import com.privarix.app.web.linkRequest
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import kotlin.concurrent.thread
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

/**
 * The host's part of a run on this machine (the README's start command): points the hub URL
 * setting at the hub stand-in, signs [PLAYER] in there as the sign-in page would, answers NSD with
 * the stand-in devices' loopback addresses, grants the permissions the user would allow, launches
 * MainActivity, performs the steps a user gives, then prints the texts on screen and saves a
 * screenshot under target/.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * createEmptyComposeRule launches no activity itself; it finds the composition of whatever
     * activity ActivityScenario starts below.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Collects the step echoes and the report lines; its contents reach disk only in the final
     * writeText.
     */
    private val out = StringBuilder()

    @Test
    fun run() {
        // Used when app.hub is not set, and also passed to signIn and to the cookie origins below.
        val hub = System.getProperty("app.hub", "http://127.0.0.1:8777")
        Prefs(app).hubUrl = hub
        // An unset or blank app.player skips sign-in, so no cookie is stored at all.
        System.getProperty("app.player").orEmpty().ifBlank { null }?.let { player ->
            val cookie = signIn(hub, player)
            // The same name=value cookie goes to two fixed origins and to the hub, so a WebView
            // that loads any of them sends it.
            listOf("https://voicehub.example", "https://board-hub.example", hub)
                .forEach { CookieManager.getInstance().setCookie(it, cookie) }
        }
        // Granted before launch, so the activity's permission checks already see them allowed and
        // no prompt is needed.
        shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS,
        )
        // Maps each NSD service type to the system property that holds the address it resolves to.
        answerNsd(mapOf("_opendarts._tcp" to "app.board", "_privarix-voice._tcp" to "app.voicepage"))

        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Lets the first composition settle before any step looks up nodes.
        compose.waitForIdle()
        // Steps are split on ';', trimmed, and empty ones are dropped; "tap=Join; wait=250;;back"
        // gives three steps. The name is the text before '=' and the argument is the text after
        // it.
        for (step in System.getProperty("app.steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty)) {
            out.appendLine("> $step")
            // A step with no '=' gets an empty argument, which is what "back" relies on.
            val arg = step.substringAfter('=', "")
            when (step.substringBefore('=')) {
                "tap" -> compose.onAllNodesWithText(arg, substring = true).onFirst().performClick()
                "tag" -> compose.onNodeWithTag(arg).performClick()
                "type" -> compose.onNodeWithTag(arg.substringBefore(':')).performTextReplacement(arg.substringAfter(':'))
                "wait" -> repeat(arg.toInt() / 100) { Thread.sleep(100); compose.waitForIdle() }
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "link" -> scenario.onActivity { activity -> webViews(activity.window.decorView).forEach { openLink(it, arg) } }
                else -> error("unknown step: $step")
            }
            // Idling after each step means the next lookup sees the recomposed tree.
            compose.waitForIdle()
        }
        report(scenario)
    }

    private fun report(scenario: ActivityScenario<MainActivity>) {
        out.appendLine("== Screen")
        // Uses the unmerged tree so every Text node is listed on its own instead of being folded
        // into a parent. A node's Text value is a list, and each entry gets its own line.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { node -> node.config[SemanticsProperties.Text].forEach { out.appendLine("  ${it.text}") } }
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText), useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { out.appendLine("  [field] ${it.config[SemanticsProperties.EditableText].text}") }
        // onActivity runs on the main thread, which reading views and drawing them needs.
        scenario.onActivity { activity ->
            webViews(activity.window.decorView).forEach { out.appendLine("  [WebView] ${shadowOf(it).lastLoadedUrl}") }
            // Title and text come from the notification extras under the standard keys; a missing
            // value prints as "null".
            app.getSystemService(NotificationManager::class.java).activeNotifications.forEach {
                out.appendLine("  [notification] ${it.notification.extras.getCharSequence("android.title")} | " +
                    "${it.notification.extras.getCharSequence("android.text")}")
            }
            System.getProperty("app.shot")?.let { path ->
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                // Draws the whole decor view tree into the bitmap through a Canvas that wraps it.
                root.draw(Canvas(bitmap))
                // PNG is lossless, so the quality value 100 does not change the output.
                File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                out.appendLine("== Screenshot: $path")
            }
        }
        // The relative path resolves against the working directory, and the target directory must
        // already exist or writeText throws.
        File("target/start.txt").writeText(out.toString())
    }

    /** The tap on a link in the page: the WebView asks its client, and loads what it may. */
    private fun openLink(view: WebView, url: String) {
        // Copies what WebView itself does: if the client returns true it has handled the URL and
        // nothing loads, and on false the view loads it.
        if (!view.webViewClient.shouldOverrideUrlLoading(view, linkRequest(url))) view.loadUrl(url)
    }

    /**
     * Depth-first search. Because a WebView is matched before the ViewGroup branch, the children
     * of a WebView are never searched.
     */
    private fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun signIn(hub: String, player: String): String {
        val connection = URL("$hub/api/session").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write("{\"player\":\"$player\"}".toByteArray()) }
        // Any status other than 200 fails the run with check's IllegalStateException.
        check(connection.responseCode == 200) { "the hub stand-in refused $player" }
        // Keeps only name=value up to the first ';', so "dr_session=abc; Path=/" becomes
        // "dr_session=abc".
        return connection.getHeaderField("Set-Cookie").substringBefore(';')
    }

    /** The LAN's mDNS: each discovery of a service type finds the stand-in device at its address. */
    private fun answerNsd(hosts: Map<String, String>) {
        // The Robolectric shadow exposes the listeners the app has registered, so they can be
        // called from here.
        val nsd = Shadow.extract<ShadowNsdManager>(app.getSystemService(NsdManager::class.java))
        // add returns false for a listener already in the set, so filter(answered::add) passes
        // each listener on only once, however many loops run.
        val answered = mutableSetOf<Any>()
        // A daemon thread that never stops, so it does not keep the JVM alive after the test.
        // Because it polls, listeners registered at any later time still get answered.
        thread(isDaemon = true) {
            while (true) {
                for ((type, property) in hosts) {
                    // A service type whose property is unset is skipped, so discovery never finds
                    // anything for it.
                    val host = System.getProperty(property) ?: continue
                    val info = NsdServiceInfo().apply { serviceName = "stand-in"; serviceType = type }
                    nsd.getDiscoveryListeners(type).orEmpty().filter(answered::add).forEach { it.onServiceFound(info) }
                    nsd.getResolveListeners(info).orEmpty().filter(answered::add).forEach {
                        // InetAddress.getByName parses a literal IP address without a DNS lookup.
                        it.onServiceResolved(NsdServiceInfo().apply { serviceName = "stand-in"; setHost(InetAddress.getByName(host)) })
                    }
                }
                Thread.sleep(50)
            }
        }
    }
}
