package com.privarix.app.web

/** How this device is used: the match site, the voice room, or both. Prefs stores it by name. */
enum class Role { MATCH, VOICE, BOTH }

/** The choice preselected when none is saved: a tablet shows the match, a phone the voice room. */
fun defaultRole(smallestScreenWidthDp: Int): Role =
    if (smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP) Role.MATCH else Role.VOICE

private const val TABLET_MIN_WIDTH_DP = 600
