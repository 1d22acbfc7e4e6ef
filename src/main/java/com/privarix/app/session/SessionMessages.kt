package com.privarix.app.session

import com.privarix.app.network.HubApiException
import com.privarix.app.network.InvalidHubUrlException
import com.privarix.app.network.VoiceUnavailableException

import io.livekit.android.events.DisconnectReason

import java.io.IOException

import org.json.JSONException

// ---- Presentation helpers ----

/**
 * The name to show for a participant: the trimmed name, unless it is empty, equal to the
 * identity or a "voice." handle. Then the local participant is "You", another one its identity
 * when that is readable, and "Guest" otherwise.
 */
fun participantDisplayName(name: String?, identity: String?, isLocal: Boolean): String {
    val n = name?.trim().orEmpty()
    // A name equal to the identity, or one starting with "voice.", counts as no name at all.
    val fellBackToIdentity = n.isEmpty() || n == identity || n.startsWith(VOICE_IDENTITY_PREFIX)
    if (!fellBackToIdentity) return n
    if (isLocal) return "You"
    // isNullOrBlank also lets identity be used as non-null below. A "voice." identity is never
    // shown: "voice.ab12" becomes "Guest".
    return if (!identity.isNullOrBlank() && !identity.startsWith(VOICE_IDENTITY_PREFIX)) {
        identity
    } else {
        "Guest"
    }
}

/**
 * Whether a programme is the board page: its metadata carries "kind": "board_page", or its
 * trimmed name ends in the board-page suffix.
 */
private val BOARD_PAGE_KIND = Regex("\"kind\"\\s*:\\s*\"board_page\"")
/**
 * This is matched against the trimmed name, so trailing spaces after it still match.
 */
private const val BOARD_PAGE_SUFFIX = "· board page"
/**
 * Either test alone is enough. Null metadata and a null name both count as not a board page.
 */
fun isBoardPage(metadata: String?, name: String?): Boolean =
    BOARD_PAGE_KIND.containsMatchIn(metadata.orEmpty()) ||
        name?.trim()?.endsWith(BOARD_PAGE_SUFFIX) == true

private const val VOICE_IDENTITY_PREFIX = "voice."

/** Human text for a disconnect reason. */
fun disconnectMessage(reason: DisconnectReason?): String = when (reason) {
    // A null reason, or any reason not listed, gets the generic else line.
    DisconnectReason.DUPLICATE_IDENTITY ->
        "This device joined the room again from somewhere else, so this session was closed."
    DisconnectReason.PARTICIPANT_REMOVED -> "You were removed from the room."
    DisconnectReason.ROOM_DELETED, DisconnectReason.ROOM_CLOSED -> "The room was closed."
    DisconnectReason.SERVER_SHUTDOWN -> "The voice server restarted. Join again."
    DisconnectReason.JOIN_FAILURE, DisconnectReason.SIGNAL_CLOSE ->
        "Lost the connection to the voice server. Check your internet and join again."
    else -> "Disconnected from the room."
}

/**
 * Human text for an error out of the join: typed API and server failures keep their specific
 * wording, everything else is a generic line with the exception's simple name appended in
 * parentheses.
 */
fun describeJoinFailure(error: Throwable): String = when (error) {
    is HubApiException -> describeHubError(error)
    is VoiceUnavailableException -> "Voice chat is not enabled on this server."
    is InvalidHubUrlException -> "The configured server address is not a valid URL."
    is JSONException -> "The server sent a response this app does not understand."
    // Network failures.
    is IOException -> "Can't reach the server. Check your internet connection."
    else -> "Could not join the room (${error.javaClass.simpleName})."
}

private fun describeHubError(e: HubApiException): String = when {
    // The device cap is named only when the server sent maxDevices.
    e.code == 403 -> e.maxDevices?.let {
        "The room is full ($it devices max). Ask someone to leave and try again."
    } ?: "The room is full. Ask someone to leave and try again."
    e.code == 404 -> "No room matches this token. Check it and try again."
    // The server's error text is appended when present: "bad token" gives ": bad token.";
    // otherwise the sentence ends with ".".
    e.code == 400 -> "The server rejected the request${e.error?.let { ": $it." } ?: "."}"
    e.code == 429 -> "Too many join attempts. Wait a few minutes and try again."
    // Every 5xx code reports its status, e.g. "(HTTP 503)". Unlisted codes such as 401 fall to the
    // generic line.
    e.code in 500..599 -> "The server had a problem (HTTP ${e.code}). Try again later."
    else -> "Unexpected server answer (HTTP ${e.code})."
}
