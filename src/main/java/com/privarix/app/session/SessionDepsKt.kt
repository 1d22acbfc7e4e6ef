@file:JvmName("SessionDepsKt")

package com.privarix.app.session

import android.app.Application

import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults

// The production builder for the room (the SessionDeps default).
internal fun createLiveKitRoom(app: Application, callAudio: Boolean): Room =
    LiveKit.create(
        appContext = app,
        options = RoomOptions(
            audioTrackPublishDefaults = AudioTrackPublishDefaults(
                red = false,
            ),
        ),
        // callAudio routes the room's audio as a phone call instead of media.
        overrides = LiveKitOverrides(
            audioOptions = AudioOptions(audioOutputType = if (callAudio) AudioType.CallAudioType() else AudioType.MediaAudioType()),
        ),
    )
