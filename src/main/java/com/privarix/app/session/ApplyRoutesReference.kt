package com.privarix.app.session

import com.privarix.app.audio.AudioRouteSnapshot

/**
 * Function object that passes each route snapshot to the view model's applyRoutes.
 */
internal class ApplyRoutesReference(
    private val receiver: PrivaRixViewModel,
) : Function1<AudioRouteSnapshot, Unit> {
    override fun invoke(snapshot: AudioRouteSnapshot) = receiver.applyRoutes(snapshot)
}
