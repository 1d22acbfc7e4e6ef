package com.privarix.app.session

import com.privarix.app.network.MyRoom
import com.privarix.app.voicepi.VoicePi
import com.privarix.app.voicepi.VoicePiStatus

/** What the board-voice screen shows. */
sealed interface BoardVoiceState {
    data object Searching : BoardVoiceState

    data object NotFound : BoardVoiceState

    /** Several boards answered; the player picks one. */
    data class Choose(val pis: List<VoicePi>) : BoardVoiceState

    /** The board answered, but its voice page is too old for the app. */
    data class TooOld(val pi: VoicePi) : BoardVoiceState

    /** The board's voice is under control; [busy] while a write is on its way. */
    data class Ready(
        val pi: VoicePi,
        val status: VoicePiStatus,
        val rooms: List<MyRoom>,
        val signedIn: Boolean,
        val message: String? = null,
        val busy: Boolean = false,
    ) : BoardVoiceState
}
