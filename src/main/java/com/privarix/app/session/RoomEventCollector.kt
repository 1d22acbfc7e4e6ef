package com.privarix.app.session

import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack

import io.livekit.android.events.RoomEvent

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Mirrors room events into the view model's participant list and session state.
 */
internal class RoomEventCollector(
    private val model: PrivaRixViewModel,
    private val room: Room,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        // Reconnect events only toggle a flag, Disconnected ends the session, and unlisted events
        // are ignored.
        when (value) {
            // Apply the subscriber's stored gain as soon as its audio track arrives.
            is RoomEvent.TrackSubscribed -> {
                (value.track as? RemoteAudioTrack)
                    ?.setVolume(model.trackVolume(value.participant).toDouble())
                // The participant list is refreshed only after the stored gain has been applied.
                model.updateParticipants(room)
            }
            is RoomEvent.ParticipantConnected,
            is RoomEvent.ParticipantDisconnected,
            is RoomEvent.ParticipantNameChanged,
            is RoomEvent.TrackUnsubscribed,
            is RoomEvent.TrackMuted,
            is RoomEvent.TrackUnmuted,
            is RoomEvent.ActiveSpeakersChanged -> model.updateParticipants(room)
            is RoomEvent.Reconnecting ->
                model._state.update { it.copy(reconnecting = true) }
            is RoomEvent.Reconnected ->
                model._state.update { it.copy(reconnecting = false) }
            is RoomEvent.Disconnected -> model.endSession(disconnectMessage(value.reason))
            else -> Unit
        }
    }
}
