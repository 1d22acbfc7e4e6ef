package com.privarix.app.board

/** A board's identity plus the IP it was found at. */
data class BoardHello(
    val ip: String,
    val boardName: String,
    val rigId: String,
    val linked: Boolean,
    val controllerName: String?,
)
