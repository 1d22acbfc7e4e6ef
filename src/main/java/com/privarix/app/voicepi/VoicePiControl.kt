package com.privarix.app.voicepi

/**
 * What the app does with a board. [VoicePiApi] is the HTTP implementation.
 */
interface VoicePiControl {
	fun version(): VoicePi?
	fun status(): VoicePiStatus
	/**
	 * Returns the room name the board reports, or null if none.
	 */
	fun join(token: String, name: String): String?
	fun connect()
	fun disconnect()
	fun setAutoOff(minutes: Int)
}
