/*
 * Runs the foreground service of a live voice call and owns its ongoing notification. Companion
 * start sends ACTION_START, which records the room, marks the service running and calls
 * startForeground. refresh merges mic, now-playing and volume into the shared content and, while
 * running, sends ACTION_REFRESH so onStartCommand re-posts the notification. The notification's
 * buttons send the remaining actions back to this service, which forwards them to ActiveSession's
 * controls and does nothing when none are attached. content and running live in the companion, so
 * the static calls and the service instance share them.
 */
package com.privarix.app.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.privarix.app.MainActivity
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.session.VolumeStep

/**
 * The foreground service of a live voice session. Its notification shows the room, the voice
 * level and what the radio plays; its actions reach the session through [ActiveSession].
 */
class VoiceService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // A fresh Content replaces the old one, so mic state, now-playing text and volume
                // reset to their defaults on every start.
                content = Content(intent.getStringExtra(EXTRA_ROOM).orEmpty())
                running = true
                val notification = build()
                // From Android Q on, the microphone type is passed so the foreground service is
                // declared as using the mic.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
                } else {
                    startForeground(NOTIFICATION_ID, notification)
                }
            }
            // Posting with the same NOTIFICATION_ID replaces the shown notification rather than
            // adding a second one.
            ACTION_REFRESH -> getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, build())
            ACTION_TOGGLE_MIC -> ActiveSession.controls?.toggleMic()
            ACTION_QUIETER -> ActiveSession.controls?.stepVoiceVolume(-1)
            ACTION_LOUDER -> ActiveSession.controls?.stepVoiceVolume(1)
            ACTION_LEAVE -> ActiveSession.controls?.leave()
        }
        // The system does not restart the service on its own after killing the process.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cleared so later refresh calls stop sending ACTION_REFRESH, which would otherwise start
        // the service again.
        running = false
        super.onDestroy()
    }

    private fun build(): Notification {
        // Read once into a local so the whole notification is built from one snapshot even if
        // refresh swaps content meanwhile.
        val c = content
        val voice = "${getString(R.string.notification_voice)} ${getString(R.string.percent, VolumeStep.percent(c.voiceVolume))}"
        // Blank parts are dropped before joining, so with nothing playing the text is just the
        // connected line and the voice level joined by " · ".
        val text = listOf(getString(R.string.notification_connected), voice, c.nowPlaying)
            .filter { it.isNotBlank() }.joinToString(" · ")
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, PrivaRixApp.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.notification_title) + ": " + c.roomName)
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(action(
                if (c.micMuted) R.string.action_unmute_mic else R.string.action_mute_mic,
                R.drawable.ic_mic_off, ACTION_TOGGLE_MIC,
            ))
            .addAction(action(R.string.action_quieter, R.drawable.ic_notification, ACTION_QUIETER))
            .addAction(action(R.string.action_louder, R.drawable.ic_notification, ACTION_LOUDER))
            .addAction(action(R.string.action_leave, R.drawable.ic_call_end, ACTION_LEAVE))
            .build()
    }

    private fun action(label: Int, icon: Int, action: String): Notification.Action {
        // Each action's hashCode serves as its request code, giving the four buttons separate
        // PendingIntents that all target this service.
        val intent = PendingIntent.getService(
            this, action.hashCode(), Intent(this, VoiceService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Action.Builder(
            android.graphics.drawable.Icon.createWithResource(this, icon), getString(label), intent,
        ).build()
    }

    /** What the notification shows. */
    private data class Content(
        val roomName: String,
        val micMuted: Boolean = false,
        val nowPlaying: String = "",
        val voiceVolume: Float = 1f,
    )

    companion object {
        const val NOTIFICATION_ID = 1
        const val ACTION_START = "com.privarix.app.voice.START"
        const val ACTION_REFRESH = "com.privarix.app.voice.REFRESH"
        const val ACTION_TOGGLE_MIC = "com.privarix.app.voice.TOGGLE_MIC"
        const val ACTION_QUIETER = "com.privarix.app.voice.QUIETER"
        const val ACTION_LOUDER = "com.privarix.app.voice.LOUDER"
        const val ACTION_LEAVE = "com.privarix.app.voice.LEAVE"
        private const val EXTRA_ROOM = "room"

        /**
         * Volatile because refresh may write it from any thread while build reads it on the
         * service's main thread.
         */
        @Volatile
        private var content = Content("")

        @Volatile
        private var running = false

        fun start(context: Context, roomName: String) {
            context.startForegroundService(
                Intent(context, VoiceService::class.java).setAction(ACTION_START).putExtra(EXTRA_ROOM, roomName),
            )
        }

        /** Updates the notification of a running service; does nothing while none runs. */
        fun refresh(context: Context, micMuted: Boolean, nowPlaying: String, voiceVolume: Float) {
            // The merge happens even when no service runs, but the next ACTION_START overwrites it
            // with a new Content.
            content = content.copy(micMuted = micMuted, nowPlaying = nowPlaying, voiceVolume = voiceVolume)
            if (running) {
                context.startService(Intent(context, VoiceService::class.java).setAction(ACTION_REFRESH))
            }
        }

        fun stop(context: Context) {
            // Stopping the service runs onDestroy, which clears running.
            context.stopService(Intent(context, VoiceService::class.java))
        }
    }
}
