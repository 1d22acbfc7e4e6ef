package com.privarix.app.session

/**
 * Function object that calls the view model's reconnectForAudioChange on each invocation.
 */
internal class ReconnectForAudioChangeReference(
    private val receiver: PrivaRixViewModel,
) : Function0<Unit> {
    override fun invoke() = receiver.reconnectForAudioChange()
}
