package com.privarix.app.network

/** The hub's reply had no LiveKit section. */
class VoiceUnavailableException : Exception("hub returned no livekit section")
