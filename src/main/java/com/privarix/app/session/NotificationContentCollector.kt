package com.privarix.app.session

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each UI state to its notification content, which is null while not connected.
 */
internal class NotificationContentCollector(
    private val collector: FlowCollector<NotificationContent?>,
) : FlowCollector<UiState> {
    override suspend fun emit(value: UiState) {
        collector.emit(notificationContent(value))
    }
}
