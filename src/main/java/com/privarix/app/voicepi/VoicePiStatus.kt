package com.privarix.app.voicepi

/**
 * A Voice Pi's reported status. Every field is optional and falls back to
 * its default when absent.
 */
data class VoicePiStatus(
    val roomId: String? = null,
    val roomName: String? = null,
    val voiceOn: Boolean = false,
    val autoOffMinutes: Int? = null,
    val offInS: Long? = null,
    val reason: String? = null,
    val autoOffBlind: Boolean = false,
    val playerName: String? = null,
)
