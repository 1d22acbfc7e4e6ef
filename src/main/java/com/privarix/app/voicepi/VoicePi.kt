package com.privarix.app.voicepi

/**
 * One board's voice page, as it described itself on /api/version.
 */
data class VoicePi(
	val address: String,
	val name: String,
	val api: Int,
	val deviceId: String? = null,
)
