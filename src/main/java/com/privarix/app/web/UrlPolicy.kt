package com.privarix.app.web

import java.net.URI

/** Which links the match WebView loads itself, hands on, or refuses. */
object UrlPolicy {
    /** The match site. */
    const val SITE_HOST = "venue.example"

    /** The account pages, where the player signs in. */
    const val ACCOUNT_HOST = "app.example"

    const val HOME = "https://$SITE_HOST/"

    /** Where the player signs in. */
    const val ACCOUNT_PAGE = "https://$ACCOUNT_HOST/account"

    /** A match-page link such as https://venue.example/voice/handoff?token=AB12CD. */
    const val HANDOFF_PATH = "/voice/handoff"

    const val REFUSED_NOTE = "This link can't be opened here."

    /** The page to open: the last page reported, or the home page. */
    fun startPage(returnUrl: String?): String = returnUrl?.let(::returnPage) ?: HOME

    /** The page worth reopening on, or null: only pages of the match site itself. */
    fun returnPage(url: String): String? {
        val uri = parse(url) ?: return null
        return url.takeIf { uri.host == SITE_HOST && decide(url) == Nav.Load }
    }

    /** The decision for one navigation. */
    fun decide(url: String): Nav {
        val uri = parse(url) ?: return Nav.Refuse(REFUSED_NOTE)
        return when (uri.scheme?.lowercase()) {
            "https" -> when (uri.host?.lowercase()) {
                SITE_HOST -> if (uri.path == HANDOFF_PATH) handoff(uri) else Nav.Load
                ACCOUNT_HOST -> Nav.Load
                else -> Nav.External(url)
            }
            "http" -> Nav.External(url)
            // Script, data and file links never leave or replace the page.
            "javascript", "data", "file", "about" -> Nav.Refuse(null)
            else -> Nav.Refuse(REFUSED_NOTE)
        }
    }

    private fun handoff(uri: URI): Nav {
        val token = uri.rawQuery.orEmpty().split('&')
            .firstOrNull { it.startsWith("token=") }
            ?.substringAfter('=')
            ?.let { java.net.URLDecoder.decode(it, "UTF-8").trim() }
        return if (token.isNullOrEmpty()) Nav.Refuse("The voice link has no room token.") else Nav.VoiceHandoff(token)
    }

    private fun parse(url: String): URI? = runCatching { URI(url.trim()) }.getOrNull()
}
