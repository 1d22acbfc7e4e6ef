package com.privarix.app.service

/** What the call notification's actions can do to the live session. */
interface SessionControls {
    fun toggleMic()

    fun leave()

    /** Steps the voice volume: -1 quieter, +1 louder. */
    fun stepVoiceVolume(direction: Int)
}
