package com.privarix.app.network

/**
 * Equality and copy() still include livekitToken; only toString hides it.
 */
data class JoinResult(
    val livekitUrl: String,
    val livekitToken: String,
    val roomId: String,
    val roomName: String,
) {
    // auto-toString would print the join token, which is a secret, into logs.
    override fun toString(): String =
        "JoinResult(livekitUrl=$livekitUrl, livekitToken=<redacted>, roomId=$roomId, roomName=$roomName)"
}
