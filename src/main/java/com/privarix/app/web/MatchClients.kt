package com.privarix.app.web

import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The match WebView's clients: each navigation is decided by [UrlPolicy] and handed to [onNav];
 * only [Nav.Load] loads in place. Finished pages go to [onReturnPage], a failed main-frame load to
 * [onFailed].
 */
class MatchClients(
    val role: Role,
    private val onNav: (Nav) -> Unit,
    private val onReturnPage: (String) -> Unit,
    private val onFailed: (Boolean) -> Unit,
) {
    val web: WebViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            navigate(request.url.toString())

        override fun onPageFinished(view: WebView, url: String) {
            onReturnPage(url)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) onFailed(true)
        }
    }

    val chrome: WebChromeClient = WebChromeClient()

    /** Decides [url]; true when the WebView must not load it itself. */
    fun navigate(url: String): Boolean {
        val nav = UrlPolicy.decide(url)
        onNav(nav)
        return nav != Nav.Load
    }
}
