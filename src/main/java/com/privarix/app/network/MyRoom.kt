package com.privarix.app.network

/** One of the signed-in player's rooms. */
data class MyRoom(val id: String, val name: String)
