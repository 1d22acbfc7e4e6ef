/*
 * Runs the static MPVLib player as an audio-only RadioEngine. The init block configures and starts
 * it, then registers this object as its event observer; release removes the observer and destroys
 * the player. Commands and property reads go straight to MPVLib, and only the two event ids below
 * are turned into RadioEngineEvent values for onEvent.
 */
package com.privarix.app.radio

import android.content.Context
import dev.jdtech.mpv.MPVLib

class MpvEngine(
	context: Context,
	private val onEvent: (RadioEngineEvent) -> Unit,
) : RadioEngine, MPVLib.EventObserver {
	/**
	 * Options are set after create and before init, so they are in place when the player starts;
	 * the observer is added only once init has run.
	 */
	init {
		MPVLib.create(context.applicationContext)
		MPVLib.setOptionString("vo", "null")
		MPVLib.setOptionString("ao", "audiotrack")
		// Idle mode keeps the player alive with nothing loaded, which is the state isIdle reports.
		MPVLib.setOptionString("idle", "yes")
		MPVLib.setOptionString("cache", "yes")
		MPVLib.setOptionString("cache-secs", "10")
		MPVLib.setOptionString("stream-lavf-o", "reconnect=1,reconnect_streamed=1,reconnect_delay_max=10")
		MPVLib.init()
		MPVLib.addObserver(this)
	}

	override fun load(url: String, volume: Float) {
		// "replace" drops whatever was playing, and the volume is applied right after so the new
		// stream uses the current level.
		MPVLib.command(arrayOf("loadfile", url, "replace"))
		setVolume(volume)
	}

	override fun stop() {
		MPVLib.command(arrayOf("stop"))
	}

	override fun setVolume(volume: Float) {
		// Scales the 0..1 volume to a percentage and truncates it, so 0.75 becomes 75 and 0.999
		// becomes 99.
		MPVLib.setPropertyInt("volume", (100 * volume).toInt())
	}

	override fun isIdle(): Boolean =
		MPVLib.getPropertyBoolean("idle-active") ?: true

	override fun nowPlaying(): String = nowPlayingFrom(
		icyTitle = MPVLib.getPropertyString("metadata/by-key/icy-title"),
		artist = MPVLib.getPropertyString("metadata/by-key/artist"),
		title = MPVLib.getPropertyString("metadata/by-key/title"),
		mediaTitle = MPVLib.getPropertyString("media-title"),
	)

	override fun release() {
		MPVLib.removeObserver(this)
		MPVLib.destroy()
	}

	/**
	 * This class sets up no property observation, so these callbacks do nothing.
	 */
	override fun eventProperty(property: String) {}
	override fun eventProperty(property: String, value: Long) {}
	override fun eventProperty(property: String, value: Double) {}
	override fun eventProperty(property: String, value: Boolean) {}
	override fun eventProperty(property: String, value: String) {}

	/**
	 * Any other event id is ignored.
	 */
	override fun event(eventId: Int) {
		// 7 = end of file, 21 = playback (re)started
		when (eventId) {
			21 -> onEvent(RadioEngineEvent.PLAYING)
			7 -> onEvent(RadioEngineEvent.ENDED)
		}
	}
}
