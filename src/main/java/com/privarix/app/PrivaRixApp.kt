/*
 * Registers the voice chat notification channel at app start with its tone and vibration turned
 * off, and deletes the channel stored under OLD_CHANNEL_ID.
 */
package com.privarix.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class PrivaRixApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Voice Chat",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Active voice chat session"
            setSound(null, null)   // no notification tone
            enableVibration(false)
        }
        val nm = getSystemService(NotificationManager::class.java)
        // If a channel with this id already exists, Android keeps the settings the user changed,
        // so later edits to sound or vibration here may not apply.
        nm.createNotificationChannel(channel)
        // Drop the channel used under the previous id.
        nm.deleteNotificationChannel(OLD_CHANNEL_ID)
    }

    companion object {
        const val CHANNEL_ID = "voice_call"
        private const val OLD_CHANNEL_ID = "voice_chat"
    }
}
