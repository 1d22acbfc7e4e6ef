package com.privarix.app.board

import java.io.IOException

/** LAN onboarding through a board's bridge. */
interface BridgeLan {
    /** True if the bridge on [ip] offers LAN onboarding. */
    fun hasBridge(ip: String): Boolean
    /** Hand the bridge the phone's [code]; returns its state string. Throws on network failure. */
    @Throws(IOException::class)
    fun onboard(ip: String, code: String): String
    /** Current onboarding state, or "claimed" on any error. */
    fun status(ip: String): String
}
