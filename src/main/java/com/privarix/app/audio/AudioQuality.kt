/*
 * Defines the two audio quality modes, each with string resources for its name and description.
 */
package com.privarix.app.audio

import androidx.annotation.StringRes
import com.privarix.app.R

enum class AudioQuality(@StringRes val label: Int, @StringRes val description: Int) {
    HIGH_QUALITY(
        R.string.quality_high,
        R.string.quality_high_description,
    ),
    VOICE(
        R.string.quality_voice,
        R.string.quality_voice_description,
    );

    companion object {
        /**
         * Any name that is null or unknown resolves to HIGH_QUALITY.
         */
        fun fromName(name: String?): AudioQuality =
            entries.firstOrNull { it.name == name } ?: HIGH_QUALITY
    }

    /**
     * Call audio is used whenever Bluetooth is off; with Bluetooth on, only VOICE uses it.
     */
    fun usesCallAudio(bluetoothEnabled: Boolean): Boolean =
        !bluetoothEnabled || this == VOICE
}
