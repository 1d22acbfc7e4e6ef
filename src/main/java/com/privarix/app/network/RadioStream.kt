package com.privarix.app.network

/** A station of the room radio. */
data class RadioStream(val name: String, val url: String)
