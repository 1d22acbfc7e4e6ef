@file:JvmName("PrivaRixViewModelKt")

package com.privarix.app.session

import com.privarix.app.network.RadioStream

import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow

/** How long the notification must hold still before it is rebuilt. */
const val NOTIFICATION_QUIET_MS = 250L

/** What the notification shows, or null while not connected. */
fun notificationContent(s: UiState): NotificationContent? =
    if (s.connectionState == ConnectionState.CONNECTED) {
        // The notification shows muted, so the stored mic-enabled flag is inverted.
        NotificationContent(!s.micEnabled, s.radioNowPlaying, VolumeStep.percent(voiceLevel(s)))
    } else {
        null
    }

/**
 * The first pass drops repeats so identical states don't restart the quiet timer. The second drops
 * a burst that settles back on the last value.
 */
@OptIn(FlowPreview::class)
fun notificationUpdates(states: Flow<UiState>): Flow<NotificationContent?> =
    flow { states.collect(NotificationContentCollector(this)) }
        .distinctUntilChanged()
        .debounce(NOTIFICATION_QUIET_MS)
        .distinctUntilChanged()

/**
 * Uses the first 8 characters of the room id, or the whole id if it is shorter.
 */
fun callerIdentity(roomId: String): String = "bot-" + roomId.take(8)

/**
 * Gain for one participant: its own volume scaled by the voice volume, or under the sheet
 * rule by the caller volume for the room's caller and the opponent volume for anyone else.
 */
fun gainFor(s: UiState, identity: String?, roomId: String): Float {
    // A participant with no stored volume gets full gain.
    val each = s.participantVolumes[identity] ?: 1f
    return if (s.sheetRule) {
        // An empty room id never matches, so everyone gets the opponent volume.
        val isBot = identity != null && roomId.isNotEmpty() && identity == callerIdentity(roomId)
        (if (isBot) s.sheetCallerVolume else s.sheetOpponentVolume) * each
    } else {
        s.voiceVolume * each
    }
}

/** True when the connected room's call-audio mode no longer matches the chosen audio quality. */
fun needsAudioRebuild(roomCallAudio: Boolean?, s: UiState): Boolean =
    roomCallAudio != null &&
        s.connectionState == ConnectionState.CONNECTED &&
        roomCallAudio != s.audioQuality.usesCallAudio(s.bluetoothEnabled)

fun shouldResumeRadio(radioOn: Boolean, playing: Boolean, streams: List<RadioStream>): Boolean =
    radioOn && !playing && streams.isNotEmpty()

/**
 * Under the sheet rule, the opponent volume is reported as the voice level.
 */
fun voiceLevel(s: UiState): Float =
    if (s.sheetRule) s.sheetOpponentVolume else s.voiceVolume
