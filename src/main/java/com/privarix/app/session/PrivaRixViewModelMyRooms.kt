package com.privarix.app.session

import com.privarix.app.network.RoomsResult

/** Fetches the user's rooms with [cookie], or [RoomsResult.Failed] on any error. */
suspend fun PrivaRixViewModel.myRooms(cookie: String): RoomsResult =
    runCatching { hub().myRoomsResult(cookie) }.getOrDefault(RoomsResult.Failed)
