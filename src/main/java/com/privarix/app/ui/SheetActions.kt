/*
 * Bundles five callbacks: three take a Float and two take no argument.
 */
package com.privarix.app.ui

data class SheetActions(
    val onOpponent: (Float) -> Unit,
    val onCaller: (Float) -> Unit,
    val onToggleMic: () -> Unit,
    val onToggleRadio: () -> Unit,
    val onRadioVolume: (Float) -> Unit
)
