/*
 * Pairs a text label with a position given as a fraction.
 */
package com.privarix.app.ui

data class ScaleMark(val label: String, val fraction: Float)
