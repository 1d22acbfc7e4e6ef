package com.privarix.app.network

/**
 * Ok with an empty list means no rooms, which differs from Expired or Failed.
 */
sealed interface RoomsResult {
    data class Ok(val rooms: List<MyRoom>) : RoomsResult

    /** The sign-in has expired. */
    data object Expired : RoomsResult

    /** The rooms could not be loaded. */
    data object Failed : RoomsResult
}
