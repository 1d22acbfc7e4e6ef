/*
 * Lists the two engine notifications: the stream ended and playback started.
 */
package com.privarix.app.radio

enum class RadioEngineEvent { ENDED, PLAYING }
