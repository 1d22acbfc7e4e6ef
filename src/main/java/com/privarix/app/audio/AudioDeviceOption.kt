/*
 * Pairs a display label with the AudioDeviceInfo type constant that is used for ranking.
 */
package com.privarix.app.audio

data class AudioDeviceOption(val label: String, val type: Int)
