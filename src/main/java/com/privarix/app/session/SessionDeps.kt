package com.privarix.app.session

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.provider.Settings
import android.webkit.CookieManager
import androidx.core.content.ContextCompat

import com.privarix.app.network.HubApi
import com.privarix.app.network.HubClient
import com.privarix.app.radio.MpvEngine
import com.privarix.app.radio.RadioEngine
import com.privarix.app.radio.RadioEngineEvent

import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Everything a Session needs from its environment (network, room SDK, media engine, platform
 * services), with production defaults; each piece can be replaced.
 */
class SessionDeps(
    val hub: (baseUrl: String) -> HubClient = { HubApi(it) },
    /** Builds the LiveKit room; callAudio routes its audio as a call instead of media. */
    val createRoom: (Application, callAudio: Boolean) -> Room = { app, callAudio -> createLiveKitRoom(app, callAudio) },
    val radioEngine: (Application, listener: (RadioEngineEvent) -> Unit) -> RadioEngine =
        { app, listener -> MpvEngine(app, listener) },
    // Whether the app currently holds the RECORD_AUDIO permission.
    val hasMicPermission: (Application) -> Boolean = { app ->
        ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    },
    /** The platform's ANDROID_ID, or empty when there is none. */
    val deviceId: (Application) -> String = { app ->
        Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    },
    /** Dispatcher for the SDK-bound work. */
    val io: CoroutineDispatcher = Dispatchers.IO,
    /**
     * The WebView session cookie for the hub origin, read at each call; empty when there is none
     * or the cookie store fails.
     */
    val sessionCookie: () -> String = {
        try {
            // getCookie gives null when the origin has no cookie, and both null and an empty
            // string end as "". CookieManager.getInstance can throw on devices without a usable
            // WebView, so any Throwable also yields "" instead of failing the caller.
            CookieManager.getInstance()
                .getCookie("https://voicehub.example")?.ifEmpty { null } ?: ""
        } catch (e: Throwable) {
            ""
        }
    },
)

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
