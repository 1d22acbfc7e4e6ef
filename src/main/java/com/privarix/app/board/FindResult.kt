package com.privarix.app.board

/** A discovery result: the boards found, plus the boards reported with the trainer off. */
data class FindResult(
    val boards: List<BoardHello>,
    val trainerOff: List<String> = emptyList(),
)
