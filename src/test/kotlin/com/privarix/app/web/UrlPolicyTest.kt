/*
 * Checks, under Robolectric so that real `WebView` and `Uri` classes run on the JVM, how
 * `UrlPolicy` sorts link URLs into `Nav` outcomes and which pages it keeps as return and start
 * pages. It also checks how the `WebViewClient` from `MatchClients` acts on those outcomes.
 * `linkRequest` builds a fake tapped-link request that the client test feeds to
 * `shouldOverrideUrlLoading` and `onReceivedError`. `MatchClients` gets three callbacks backed by
 * lists, so the test reads each list to see what was reported and in what order.
 */
package com.privarix.app.web

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the WebView hands its client when a link is tapped. */
fun linkRequest(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    // Defaults to the main frame; passing false models a subresource such as a script, whose load
    // errors are expected to be ignored.
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class UrlPolicyTest {
    @Test
    fun decidesEachKindOfLink() {
        assertEquals(Nav.Load, UrlPolicy.decide("https://venue.example/r/42"))
        assertEquals(Nav.Load, UrlPolicy.decide("https://app.example/account"))
        assertEquals(Nav.External("https://example.org/x"), UrlPolicy.decide("https://example.org/x"))
        // The token is read from its query parameter even when other parameters come before it.
        assertEquals(Nav.VoiceHandoff("AB12CD"), UrlPolicy.decide("https://venue.example/voice/handoff?x=1&token=AB12CD"))
        assertEquals(Nav.Refuse(UrlPolicy.REFUSED_NOTE), UrlPolicy.decide("intent://scan#Intent;end"))
        // A handoff link with no token is refused with a note, unlike the note-less `javascript:`
        // refusal below.
        assertTrue((UrlPolicy.decide("https://venue.example/voice/handoff") as Nav.Refuse).note != null)
        assertEquals(Nav.Refuse(null), UrlPolicy.decide("javascript:alert(1)"))
    }

    @Test
    fun keepsOnlySitePagesToReturnTo() {
        assertEquals("https://venue.example/r/42", UrlPolicy.returnPage("https://venue.example/r/42"))
        // This host loads in-app (as the first test expects), yet it is not kept as a page to
        // return to.
        assertNull(UrlPolicy.returnPage("https://app.example/account"))
        assertNull(UrlPolicy.returnPage("https://venue.example/voice/handoff?token=AB12CD"))
        assertEquals("https://venue.example/r/42", UrlPolicy.startPage("https://venue.example/r/42"))
        assertEquals(UrlPolicy.HOME, UrlPolicy.startPage(null))
        // `startPage` falls back to `HOME` for both a null URL and an off-site one.
        assertEquals(UrlPolicy.HOME, UrlPolicy.startPage("https://example.org/"))
    }

    @Test
    fun matchClientsLoadOnlySitePagesAndReportPagesAndFailures() {
        val navs = mutableListOf<Nav>()
        val pages = mutableListOf<String>()
        val failed = mutableListOf<Boolean>()
        val clients = MatchClients(Role.BOTH, navs::add, pages::add, failed::add)
        val view = WebView(ApplicationProvider.getApplicationContext())
        // False lets the `WebView` load the page itself, and true means the client took the link
        // over.
        assertFalse(clients.web.shouldOverrideUrlLoading(view, linkRequest("https://venue.example/r/1")))
        assertTrue(clients.web.shouldOverrideUrlLoading(view, linkRequest("https://example.org/")))
        assertTrue(clients.web.shouldOverrideUrlLoading(view, linkRequest("https://venue.example/voice/handoff?token=T1")))
        // Every decision is reported, including `Load`, in the order the links were tried.
        assertEquals(listOf(Nav.Load, Nav.External("https://example.org/"), Nav.VoiceHandoff("T1")), navs)

        clients.web.onPageFinished(view, "https://venue.example/r/1")
        assertEquals(listOf("https://venue.example/r/1"), pages)
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "no host"
        }
        clients.web.onReceivedError(view, linkRequest("https://venue.example/ad.js", mainFrame = false), error)
        // A failed subframe load reports nothing, and only a main-frame failure adds true.
        assertEquals(emptyList<Boolean>(), failed)
        clients.web.onReceivedError(view, linkRequest("https://venue.example/"), error)
        assertEquals(listOf(true), failed)
    }
}
