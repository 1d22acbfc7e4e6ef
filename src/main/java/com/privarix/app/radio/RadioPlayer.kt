/*
 * Keeps one radio stream playing on an engine that is created on first use. When the stream ends,
 * it reloads the stream after growing delays, and it polls the engine for now-playing text. play
 * and stop set the wanted state (wantPlaying, currentUrl), and the restart and poll coroutines
 * check that state before acting. Engine events are relaunched on scope. After close, or after the
 * factory has failed once, play always returns false.
 */
package com.privarix.app.radio

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Doubles 500 ms for each attempt, with the attempt clamped to 0..6: 0 gives 500, 3 gives 4000,
 * and 6 gives 32000, which is capped to 30000.
 */
fun restartDelayMs(attempt: Int): Long = (500L shl attempt.coerceIn(0, 6)).coerceAtMost(30_000L)

class RadioPlayer(
	private val scope: CoroutineScope,
	private val engineFactory: ((RadioEngineEvent) -> Unit) -> RadioEngine,
	private val onNowPlaying: (String) -> Unit,
	private val onStopped: () -> Unit,
) : AutoCloseable {
	private var engine: RadioEngine? = null
	private var released = false
	// This flag stays set, so a failing factory is tried only once.
	private var engineFailed = false
	private var wantPlaying = false
	private var currentUrl: String? = null
	private var volume = 0f
	private var restartJob: Job? = null
	private var metaJob: Job? = null
	private var lastNowPlaying = ""
	private var restartAttempt = 0

	fun play(url: String, volume: Float): Boolean {
		val e = engine() ?: return false
		wantPlaying = true
		currentUrl = url
		this.volume = volume
		// Cleared so the new station's first title is reported even if it matches the old one.
		lastNowPlaying = ""
		restartAttempt = 0
		restartJob?.cancel()
		return load(e, url)
	}

	fun stop() {
		wantPlaying = false
		currentUrl = null
		restartJob?.cancel()
		restartJob = null
		metaJob?.cancel()
		metaJob = null
		lastNowPlaying = ""
		runCatching { engine?.stop() }
	}

	fun setVolume(volume: Float) {
		this.volume = volume
		if (wantPlaying) runCatching { engine?.setVolume(volume) }
	}

	private fun engine(): RadioEngine? {
		if (released || engineFailed) return null
		engine?.let { return it }
		return try {
			// Each event is relaunched on scope, so it is handled in that scope's coroutines and
			// not inside the engine callback.
			engineFactory { event -> scope.launch { onEngineEvent(event) } }.also { engine = it }
		} catch (e: Throwable) {
			Log.w(TAG, "radio player unavailable: ${e.javaClass.simpleName}")
			engineFailed = true
			null
		}
	}

	private fun load(e: RadioEngine, url: String): Boolean = try {
		e.load(url, volume)
		startMetaPoll(e)
		true
	} catch (ex: Exception) {
		Log.w(TAG, "player refused the stream: ${ex.javaClass.simpleName}")
		// stop clears the wanted state, so a rejected stream does not trigger further restarts.
		stop()
		false
	}

	private fun startMetaPoll(e: RadioEngine) {
		// The loop never exits by itself; only stop cancels it. It reads from the engine it was
		// started with.
		if (metaJob?.isActive == true) return
		metaJob = scope.launch {
			while (true) {
				delay(META_POLL_MS)
				if (wantPlaying) {
					val nowPlaying = runCatching { e.nowPlaying() }.getOrDefault("")
					if (nowPlaying.isNotBlank() && nowPlaying != lastNowPlaying) {
						lastNowPlaying = nowPlaying
						onNowPlaying(nowPlaying)
					}
				}
			}
		}
	}

	private fun onEngineEvent(event: RadioEngineEvent) {
		when (event) {
			// A successful start resets the backoff.
			RadioEngineEvent.PLAYING -> restartAttempt = 0
			RadioEngineEvent.ENDED -> scheduleRestartCheck()
		}
	}

	private fun scheduleRestartCheck() {
		if (!wantPlaying) return
		restartJob?.cancel()
		// The attempt is captured here, so both the delay and the limit use its value at
		// scheduling time.
		val attempt = restartAttempt
		restartJob = scope.launch {
			delay(restartDelayMs(attempt))
			val e = engine ?: return@launch
			val url = currentUrl ?: return@launch
			// Reloads only if the engine is still idle after the delay; a read that fails counts
			// as idle.
			if (wantPlaying && runCatching { e.isIdle() }.getOrDefault(true)) {
				// Ten reloads without a PLAYING event in between are allowed; the eleventh end of
				// stream gives up.
				if (attempt >= MAX_RESTARTS) {
					Log.w(TAG, "radio gave up after $attempt restarts")
					stop()
					onStopped()
					return@launch
				}
				restartAttempt = attempt + 1
				// On failure, load has already called stop, so only the listener is told.
				if (!load(e, url)) onStopped()
			}
		}
	}

	override fun close() {
		// A second close does nothing, and released stops engine() from creating a new engine.
		if (released) return
		stop()
		released = true
		runCatching { engine?.release() }
		engine = null
	}

	companion object {
		private const val TAG = "PrivaRixRadio"
		private const val META_POLL_MS = 5_000L
		const val MAX_RESTARTS = 10
	}
}
