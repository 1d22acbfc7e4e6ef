/*
 * Holds one participant's identity, name, speaking and mute flags, audio level and whether it is
 * local.
 */
package com.privarix.app.session

data class ParticipantInfo(
    val identity: String,
    val name: String,
    val isSpeaking: Boolean,
    val isMuted: Boolean,
    val audioLevel: Float = 0f,
    val isLocal: Boolean = false,
)
