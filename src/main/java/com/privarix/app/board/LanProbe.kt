package com.privarix.app.board

/** What one LAN device answers. */
interface LanProbe {
    /**
     * Null when the device does not answer as a board.
     */
    fun hello(ip: String): BoardHello?

    /** Whether the device answers GET /api/mode on the switch port. */
    fun switchAnswers(ip: String): Boolean
}
