/*
 * Each state carries the message the link screen shows, either fixed for the object states or
 * built from its data, so a Found for a board named Kitchen reads "Found Kitchen".
 */
package com.privarix.app.board

/** Everything the link screen can be showing. */
sealed class LinkState(val message: String) {
    data object Searching : LinkState("Looking for your board…")
    data object NotFound : LinkState("No board found on this network")
    data object NotTrainer : LinkState("Switch the board to Trainer")
    data object NoBridge : LinkState("This board has no dart-room add-on — install dart-room on it")
    data object NoSession : LinkState("Sign in on dart-room.com first")
    data object Expired : LinkState("The code expired — try again")

    data class Found(val board: BoardHello) : LinkState("Found ${board.boardName}")
    data class Pick(val boards: List<BoardHello>) : LinkState("Which board?")
    data class Linked(val boardName: String) : LinkState("Linked: $boardName")
    data class Working(val step: String) : LinkState(step)

    class Error(message: String) : LinkState(message) {
        /**
         * Error is a plain class, so equality is defined here by message alone, and two errors
         * with the same text compare equal.
         */
        override fun equals(other: Any?): Boolean = other is Error && other.message == message

        override fun hashCode(): Int = message.hashCode()
    }
}
