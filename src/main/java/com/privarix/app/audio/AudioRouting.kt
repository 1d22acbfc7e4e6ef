/*
 * Turns lists of device options into a route summary. Each device type gets a rank and a label,
 * outputs and inputs are sorted by rank, and the first eligible entry in each list becomes the
 * active route. Fixed fallback labels cover empty lists.
 */
package com.privarix.app.audio

import android.media.AudioDeviceInfo

const val FALLBACK_OUTPUT = "Speaker"
const val FALLBACK_INPUT = "Built-in Mic"

/**
 * Only output types count as Bluetooth, so a Bluetooth input with no Bluetooth output leaves
 * bluetoothAvailable false.
 */
val BLUETOOTH_OUTPUT_TYPES = setOf(
    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
    AudioDeviceInfo.TYPE_BLE_HEADSET,
    AudioDeviceInfo.TYPE_BLE_SPEAKER,
)

// Lower value means a more preferred output route.
fun routePriority(type: Int): Int = when (type) {
    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> 0
    AudioDeviceInfo.TYPE_BLE_HEADSET -> 1
    AudioDeviceInfo.TYPE_BLE_SPEAKER -> 2
    // SCO ties with BLE speakers at rank 2; because sortedBy is stable, tied devices keep their
    // order from the input list.
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> 2
    AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> 3
    AudioDeviceInfo.TYPE_WIRED_HEADSET -> 4
    AudioDeviceInfo.TYPE_USB_HEADSET -> 5
    AudioDeviceInfo.TYPE_USB_DEVICE -> 6
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> 7
    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> 8
    else -> 9
}

fun deviceLabel(type: Int, productName: String?): String {
    val kind = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Speaker"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "Earpiece"
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "Built-in Mic"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Wired Headset"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Wired Headphones"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "BT SCO"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "BT A2DP"
        AudioDeviceInfo.TYPE_BLE_HEADSET -> "BLE Headset"
        AudioDeviceInfo.TYPE_BLE_SPEAKER -> "BLE Speaker"
        AudioDeviceInfo.TYPE_USB_HEADSET -> "USB Headset"
        AudioDeviceInfo.TYPE_USB_DEVICE -> "USB"
        else -> "Audio"
    }
    // The product name is appended unless it is blank or equal to the kind. For example, a BLE
    // headset named "Buds" gives "BLE Headset (Buds)".
    return if (productName.isNullOrBlank() || productName == kind) kind else "$kind ($productName)"
}

fun summariseRoutes(
    outputs: List<AudioDeviceOption>,
    inputs: List<AudioDeviceOption>,
    bluetoothPreferred: Boolean,
): AudioRouteSnapshot {
    val sortedOutputs = outputs.sortedBy { routePriority(it.type) }
    // Inputs use the same ranking table, so the built-in mic, which has no entry, ranks 9
    // alongside unknown types.
    val sortedInputs = inputs.sortedBy { routePriority(it.type) }
    val bluetoothAvailable = outputs.any { it.type in BLUETOOTH_OUTPUT_TYPES }
    val bluetoothEnabled = bluetoothAvailable && bluetoothPreferred
    // With A2DP (rank 0) and a speaker (rank 7) and Bluetooth not preferred, the speaker is
    // chosen. If every output is Bluetooth, the elvis operator below still picks the top-ranked
    // Bluetooth device.
    val activeOutput = if (!bluetoothEnabled) {
        sortedOutputs.firstOrNull { it.type !in BLUETOOTH_OUTPUT_TYPES }
    } else {
        sortedOutputs.firstOrNull()
    } ?: sortedOutputs.firstOrNull()

    return AudioRouteSnapshot(
        activeOutput = activeOutput?.label ?: FALLBACK_OUTPUT,
        activeInput = sortedInputs.firstOrNull()?.label ?: FALLBACK_INPUT,
        bluetoothAvailable = bluetoothAvailable,
        bluetoothEnabled = bluetoothEnabled,
    )
}
