package com.privarix.app.voicepi

/** A failed call to the board's voice page; [code] is the HTTP status. */
class VoicePiException(val code: Int, message: String) : Exception(message)
