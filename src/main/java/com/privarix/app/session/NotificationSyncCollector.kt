package com.privarix.app.session

import com.privarix.app.service.VoiceService

import kotlinx.coroutines.flow.FlowCollector

/**
 * Pushes each notification content to VoiceService, skipping null.
 */
internal class NotificationSyncCollector(
    private val model: PrivaRixViewModel,
) : FlowCollector<NotificationContent?> {
    override suspend fun emit(value: NotificationContent?) {
        // Null content means the session isn't connected; nothing to refresh then.
        value?.let {
            // The voice percent goes back to a fraction, so 80 becomes 0.8.
            VoiceService.refresh(
                model.getApplication(),
                it.micMuted,
                it.nowPlaying,
                it.voicePercent / 100f,
            )
        }
    }
}
