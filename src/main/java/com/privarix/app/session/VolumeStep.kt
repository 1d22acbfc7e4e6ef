package com.privarix.app.session

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.ranges.coerceIn

/**
 * Moves a volume by 0.25 steps within [RANGE]. A pure move in the direction
 * pressed — +: floor + 1, −: ceil − 1 — so an on-grid value moves a full step
 * while a mid-step value lands on the grid above (+) or below (−).
 */
object VolumeStep {
    const val STEP = 0.25f
    val RANGE = 0f..2f

    fun step(current: Float, direction: Int): Float {
        val steps = current / STEP
        val snapped = when {
            direction.sign < 0 -> ceil(steps - ON_GRID) - 1.0 // strictly below
            // Off-grid example: 0.6 gives steps 2.4, so + lands on 0.75 and − on 0.5. The
            // tolerance lets a + from 0.4999 reach 0.75 instead of stopping at 0.5.
            direction.sign > 0 -> floor(steps + ON_GRID) + 1.0 // strictly above
            else -> Math.round(steps.toDouble()).toDouble()
        }
        // The clamp holds the ends, so + at 2.0 computes 2.25 and stays at 2.0.
        return (snapped * STEP).toFloat().coerceIn(RANGE)
    }

    /** Level → whole percent for display. */
    fun percent(level: Float): Int = (level * 100).roundToInt()

    // Tolerance so values within float noise of a grid point count as on it.
    private const val ON_GRID = 1e-3
}
