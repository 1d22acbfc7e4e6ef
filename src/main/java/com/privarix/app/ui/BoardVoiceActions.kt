package com.privarix.app.ui

import com.privarix.app.network.MyRoom
import com.privarix.app.voicepi.VoicePi

/** The board-voice callbacks, bundled into one object. */
data class BoardVoiceActions(
    val onSearch: () -> Unit,
    val onChoose: (VoicePi) -> Unit,
    val onPickRoom: (MyRoom) -> Unit,
    val onToggle: () -> Unit,
    val onAutoOff: (Int) -> Unit,
    val onSignIn: () -> Unit,
    val onClose: () -> Unit,
)
