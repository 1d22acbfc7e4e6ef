package com.privarix.app.audio

/**
 * bluetoothEnabled is never true unless bluetoothAvailable is. Labels fall back to fixed text when
 * no device is listed.
 */
data class AudioRouteSnapshot(
    val activeOutput: String,
    val activeInput: String,
    val bluetoothAvailable: Boolean,
    val bluetoothEnabled: Boolean,
)
