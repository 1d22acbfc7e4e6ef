/*
 * Watches the system's audio device list and, each time a device is added or removed, builds an
 * AudioRouteSnapshot from the current outputs and inputs and passes it to onChange. The callback
 * is registered when the object is constructed, and close unregisters it. bluetoothPreferred is
 * read again on every refresh, so a changed preference only takes effect on the next device event
 * or direct refresh call.
 */
package com.privarix.app.audio

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper

/** Listens to Android audio-device changes and emits a route summary. */
class AudioDeviceMonitor(
    context: Context,
    private val bluetoothPreferred: () -> Boolean,
    private val onChange: (AudioRouteSnapshot) -> Unit,
) : AutoCloseable {
    private val audioManager = context.getSystemService(AudioManager::class.java)

    private val callback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = refresh()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = refresh()
    }

    init {
        // Device events are delivered on the main looper, so onChange also runs on the main
        // thread.
        audioManager.registerAudioDeviceCallback(callback, Handler(Looper.getMainLooper()))
    }

    fun refresh() {
        onChange(
            summariseRoutes(
                outputs = options(AudioManager.GET_DEVICES_OUTPUTS),
                inputs = options(AudioManager.GET_DEVICES_INPUTS),
                bluetoothPreferred = bluetoothPreferred(),
            ),
        )
    }

    /**
     * Telephony devices are dropped, and devices with the same type and product name are merged
     * into one, so two identical SCO entries for a single headset become one option.
     */
    private fun options(flag: Int): List<AudioDeviceOption> =
        audioManager.getDevices(flag)
            .filter { it.type != AudioDeviceInfo.TYPE_TELEPHONY }
            .distinctBy { "${it.type}:${it.productName}" }
            .map { AudioDeviceOption(deviceLabel(it.type, it.productName?.toString()), it.type) }

    override fun close() = audioManager.unregisterAudioDeviceCallback(callback)
}
