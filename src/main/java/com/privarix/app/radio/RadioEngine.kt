/*
 * Defines the player operations that RadioPlayer drives, and the rule for picking a now-playing
 * label from stream metadata.
 */
package com.privarix.app.radio

interface RadioEngine {
	fun load(url: String, volume: Float)
	fun stop()
	fun setVolume(volume: Float)
	fun isIdle(): Boolean
	fun nowPlaying(): String
	fun release()
}

/**
 * Takes the first non-blank source in this order: the ICY title, then "artist - title" (for
 * example "A - B"), then the title alone, then the media title unless it contains "://". Otherwise
 * it returns "".
 */
fun nowPlayingFrom(icyTitle: String?, artist: String?, title: String?, mediaTitle: String?): String = when {
	!icyTitle.isNullOrBlank() -> icyTitle
	!artist.isNullOrBlank() && !title.isNullOrBlank() -> "$artist - $title"
	!title.isNullOrBlank() -> title
	!mediaTitle.isNullOrBlank() && "://" !in mediaTitle -> mediaTitle
	else -> ""
}
