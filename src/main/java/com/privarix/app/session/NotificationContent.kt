package com.privarix.app.session

/**
 * An immutable snapshot of what the notification shows: the mic state, what is playing and the
 * voice volume.
 */
data class NotificationContent(
    val micMuted: Boolean,
    val nowPlaying: String,
    val voicePercent: Int,
)
