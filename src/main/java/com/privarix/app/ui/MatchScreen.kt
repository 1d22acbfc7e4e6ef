/*
 * Embeds a WebView that loads the start URL and hands its navigation and error handling to a
 * MatchClients instance built for the current role. Compose state links the parts: the created
 * view is kept so Back and Retry can act on it, and a failure flag set through the clients'
 * callback switches an error panel on. The Box stacks three layers in order: the page, then the
 * error panel, then the caller's overlay.
 */
package com.privarix.app.ui

import android.content.pm.ApplicationInfo
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.viewinterop.AndroidView
import com.privarix.app.web.MatchClients
import com.privarix.app.web.Nav
import com.privarix.app.web.Role

/**
 * Hosts the match site inside a WebView. Navigation decisions are delegated to MatchClients.
 * When loading fails, an error panel with a retry button is shown above the page; the
 * optional overlay is drawn on top of everything.
 */
@Composable
fun MatchScreen(
    startUrl: String,
    role: Role,
    onNav: (Nav) -> Unit,
    onReturnPage: (String) -> Unit,
    onBackground: () -> Unit,
    overlay: @Composable () -> Unit = {},
    onWebView: (WebView) -> Unit = {},
    enableDebugging: (Boolean) -> Unit = WebView::setWebContentsDebuggingEnabled,
    appVersion: String = ""
) {
    // Null until the factory runs, so the safe calls in BackHandler and Retry do nothing before
    // the view exists.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Only the callback passed to MatchClients and the Retry button change this flag; while it is
    // true the panel hides the page.
    var failed by remember { mutableStateOf(false) }
    // Keyed on role alone, so a new role builds new clients, but a new onNav or onReturnPage with
    // the same role keeps the old ones.
    val clients = remember(role) {
        MatchClients(role, onNav, onReturnPage) { failed = it }
    }

    // Back first walks the page history; onBackground runs only when the view has no earlier entry
    // or does not exist yet.
    BackHandler { if (webView?.canGoBack() == true) webView?.goBack() else onBackground() }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AndroidView(
            modifier = Modifier.fillMaxSize().testTag("match-view"),
            factory = { ctx ->
                // Remote debugging only in a debuggable build.
                enableDebugging((ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                WebView(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // A blank appVersion, including whitespace only, yields the suffix
                    // "KioskApp/0".
                    settings.userAgentString = "${settings.userAgentString} KioskApp/${appVersion.ifBlank { "0" }}"
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // No access to local files or content providers.
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    // The clients are set before loadUrl, so the first load already goes through
                    // them.
                    webViewClient = clients.web
                    webChromeClient = clients.chrome
                    // Keep the screen awake during a match.
                    keepScreenOn = true
                    loadUrl(startUrl)
                    // The view is stored only after loading starts; onWebView then gives the
                    // caller the same instance.
                    webView = this
                    onWebView(this)
                }
            },
            // A new role's clients replace the old ones on the existing view.
            update = {
                it.webViewClient = clients.web
                it.webChromeClient = clients.chrome
            },
            onRelease = {
                it.stopLoading()
                it.destroy()
            }
        )
        if (failed) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Can't reach venue.example")
                Button(onClick = remember {
                    {
                        // Clearing the flag removes the panel at once; the callback can set it
                        // again if the reload fails.
                        failed = false
                        webView?.reload()
                    }
                }) {
                    Text("Retry")
                }
            }
        }
        // Being the Box's last child, the overlay draws above both the page and the error panel.
        overlay()
    }
}
