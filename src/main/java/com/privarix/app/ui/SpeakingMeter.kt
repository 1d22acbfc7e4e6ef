package com.privarix.app.ui

import kotlin.math.ln

// Maps the level to decibels and spreads -35..-8 dB over the 0.35..1 range of the meter.
fun speakingMeterFraction(level: Float, speaking: Boolean): Float {
    if (!speaking) return 0f
    // About -35 dB, so quieter input pins the meter at 0.35; this also keeps ln away from zero.
    val floor = 0.018f
    val db = 20.0 * ln(level.coerceAtLeast(floor).toDouble()) / ln(10.0)
    val frac = ((db + 35.0) / 27.0).coerceIn(0.0, 1.0)
    return (0.35 + frac * 0.65).toFloat().coerceIn(0.35f, 1f)
}
