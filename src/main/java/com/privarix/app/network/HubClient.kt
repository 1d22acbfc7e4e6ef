package com.privarix.app.network

import java.io.IOException
import org.json.JSONException

/**
 * The dr-api calls the app makes.
 */
interface HubClient {
    /**
     * Takes a room token, unlike joinRoom, which uses the cookie. It has no default, so every
     * implementation must provide it.
     */
    fun join(token: String, deviceId: String, name: String): JoinResult

    /** Tells the hub this device is leaving the room. */
    @Throws(JSONException::class)
    fun leaveAsync(roomId: String, deviceId: String)

    /** The signed-in user's rooms. Default empty. */
    fun myRooms(cookie: String): List<MyRoom> = emptyList()

    /**
     * Like [myRooms] but says *why* it's empty. Default wraps [myRooms] in [RoomsResult.Ok].
     */
    fun myRoomsResult(cookie: String): RoomsResult =
        RoomsResult.Ok(myRooms(cookie))

    /**
     * Exchanges the cookie and a room id for a room token.
     * Default makes unimplemented callers fail loudly instead of silently no-oping.
     */
    @Throws(HubApiException::class, IOException::class)
    fun roomToken(cookie: String, roomId: String): String =
        throw UnsupportedOperationException("roomToken")

    /** Token-free join: the session identity comes from the cookie + room id. */
    fun joinRoom(
        roomId: String,
        deviceId: String,
        name: String,
        cookie: String,
    ): JoinResult = throw UnsupportedOperationException("joinRoom")

    /** Stream list for the room's Radio picker. */
    fun fetchRadioStreams(roomId: String): List<RadioStream>
}
