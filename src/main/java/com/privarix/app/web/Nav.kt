package com.privarix.app.web

/** What to do with one navigation of the match WebView. */
sealed interface Nav {
    /** A page of the site: the WebView loads it in place. */
    data object Load : Nav

    /** Another site: the phone's browser opens it. */
    data class External(val url: String) : Nav

    /** The match page hands the player over to the voice room with this room token. */
    data class VoiceHandoff(val token: String) : Nav

    /** Not opened at all; a non-null note is shown to the player. */
    data class Refuse(val note: String?) : Nav
}
