package com.privarix.app.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A quiet-then-act timer — "wait until things have been still for a moment,
 * then do X". Every [poke] cancels the previous wait and starts a new one;
 * the action only fires if [stillNeeded] still holds once the wait
 * elapses (re-checked at fire time, not just at poke time, so a gate that
 * closes during the wait still wins).
 *
 * [act] is responsible for whatever main-thread dispatch it needs — this
 * type only owns the delay + cancellation, not which thread [act] runs on.
 */
class Settle(
    private val scope: CoroutineScope,
    private val delayMs: Long,
    private val stillNeeded: () -> Boolean,
    private val act: () -> Unit,
) {
    private var pending: Job? = null

    fun poke() {
        // Cancelling first means only the latest poke can fire, because a cancelled wait ends
        // inside delay and never reaches act.
        pending?.cancel()
        pending = scope.launch {
            // A delayMs of zero or less returns at once, but act still runs in the launched
            // coroutine.
            delay(delayMs)
            if (stillNeeded()) act()
        }
    }

    fun cancel() {
        pending?.cancel()
        pending = null
    }
}
