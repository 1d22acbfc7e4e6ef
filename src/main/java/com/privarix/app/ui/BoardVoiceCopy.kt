package com.privarix.app.ui

/** User-facing board-voice text. */
object BoardVoiceCopy {
    /**
     * Shown to users exactly as written. The functions below insert raw values, e.g. turnedOff(5)
     * gives "Turned off after 5 minutes without activity."
     */
    const val OFF = "Off"
    const val NOT_FOUND = "No board voice found on this Wi-Fi."
    const val SIGN_IN = "Sign in to pick one of your rooms."
    const val PICK_ROOM_FIRST = "Pick a room first"
    const val BLIND = "Auto-off cannot see play in this room — pick the room again."
    const val TOO_OLD =
        "This board's voice page is too old for the app — update dart-room-ui on the Pi."

    /** Status line naming the room in the call. */
    fun inCall(room: String): String = "In the call: $room"

    /** The label of an auto-off choice: "15 min", or whole hours as "2 h". */
    fun afterLabel(minutes: Int): String =
        if (minutes >= 60 && minutes % 60 == 0) "${minutes / 60} h" else "$minutes min"

    /** Notice after the auto-off timeout. */
    fun turnedOff(minutes: Int): String =
        "Turned off after $minutes minutes without activity."
}
