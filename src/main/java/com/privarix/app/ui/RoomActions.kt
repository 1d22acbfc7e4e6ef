/*
 * Groups the callbacks for mic, radio stream and volume, voice and per-participant volume,
 * Bluetooth, audio quality and leaving.
 */
package com.privarix.app.ui

import com.privarix.app.audio.AudioQuality

/**
 * All callbacks must be supplied except onBackground, which defaults to a no-op.
 */
data class RoomActions(
    val onToggleMic: () -> Unit,
    val onToggleRadio: () -> Unit,
    val onSelectRadioStream: (Int) -> Unit,
    val onRadioVolumeChange: (Float) -> Unit,
    val onVoiceVolumeChange: (Float) -> Unit,
    val onParticipantVolumeChange: (String, Float) -> Unit,
    val onToggleBluetooth: () -> Unit,
    val onSwitchAudioQuality: (AudioQuality) -> Unit,
    val onOpenBluetoothSettings: () -> Unit,
    val onLeave: () -> Unit,
    val onBackground: () -> Unit = {}
)
