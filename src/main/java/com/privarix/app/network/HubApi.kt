/*
 * Talks to the hub over HTTP with OkHttp. Each public method builds a request from path segments
 * under the base URL, runs it through call and maps the JSON reply into a result. call adds the
 * Cookie header when one is given, reads the whole body and throws on a non-2xx status.
 * myRoomsResult wraps myRooms so that failures come back as values, and leaveAsync alone is queued
 * and ignores its outcome.
 */
package com.privarix.app.network

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * The hub's HTTP client. Paths and JSON are listed in the README; a reply that is not 2xx throws
 * [HubApiException] with the hub's "error" and, for a full room, its "max_devices".
 */
class HubApi(
    baseUrl: String,
    private val client: OkHttpClient = defaultClient,
) : HubClient {
    /**
     * Parsed once at construction, so an unparsable base URL throws InvalidHubUrlException from
     * the constructor, not from a later call.
     */
    private val base: HttpUrl = baseUrl.toHttpUrlOrNull() ?: throw InvalidHubUrlException(baseUrl)

    override fun join(token: String, deviceId: String, name: String): JoinResult =
        joinResult(call(post(JSONObject().put("token", token).put("device_id", deviceId).put("name", name), "api", "voice", "join")))

    override fun joinRoom(roomId: String, deviceId: String, name: String, cookie: String): JoinResult =
        joinResult(call(post(JSONObject().put("device_id", deviceId).put("name", name), "api", "voice", "rooms", roomId, "join"), cookie))

    override fun myRooms(cookie: String): List<MyRoom> {
        // A reply without a "rooms" array gives an empty list; an entry without "id" makes
        // getString throw JSONException, while a missing name becomes "".
        val rooms = call(get("api", "me", "rooms"), cookie).optJSONArray("rooms") ?: JSONArray()
        return (0 until rooms.length()).map { i ->
            rooms.getJSONObject(i).let { MyRoom(it.getString("id"), it.optString("name")) }
        }
    }

    override fun myRoomsResult(cookie: String): RoomsResult = try {
        RoomsResult.Ok(myRooms(cookie))
    } catch (e: HubApiException) {
        // 401 and 403 mean the sign-in cookie is no longer accepted; any other status, and any
        // other exception such as a network failure, gives Failed.
        if (e.code == 401 || e.code == 403) RoomsResult.Expired else RoomsResult.Failed
    } catch (e: Exception) {
        RoomsResult.Failed
    }

    override fun roomToken(cookie: String, roomId: String): String =
        call(post(JSONObject(), "api", "voice", "rooms", roomId, "token"), cookie).getString("token")

    override fun leaveAsync(roomId: String, deviceId: String) {
        val request = post(JSONObject().put("room_id", roomId).put("device_id", deviceId), "api", "voice", "leave")
        // Queued on OkHttp's dispatcher, so the caller never waits; failures are dropped and the
        // response is closed only to release the connection.
        client.newCall(request.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = Unit
            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }

    override fun fetchRadioStreams(roomId: String): List<RadioStream> {
        val streams = call(get("api", "voice", "rooms", roomId, "radio")).optJSONArray("streams") ?: JSONArray()
        return (0 until streams.length()).map { i ->
            streams.getJSONObject(i).let { RadioStream(it.optString("name"), it.getString("url")) }
        }
    }

    /**
     * addPathSegment encodes each segment, so a roomId containing "/" stays one segment instead of
     * adding a path level.
     */
    private fun url(path: Array<out String>): HttpUrl =
        base.newBuilder().apply { path.forEach(::addPathSegment) }.build()

    private fun get(vararg path: String) = Request.Builder().url(url(path))

    private fun post(body: JSONObject, vararg path: String) =
        Request.Builder().url(url(path)).post(body.toString().toRequestBody(jsonType))

    private fun call(request: Request.Builder, cookie: String? = null): JSONObject {
        cookie?.let { request.header("Cookie", it) }
        return client.newCall(request.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // Parsed leniently so an error reply with a non-JSON body still yields a
            // HubApiException, just with null error and maxDevices.
            val body = runCatching { JSONObject(text) }.getOrNull()
            if (!response.isSuccessful) {
                throw HubApiException(
                    response.code,
                    body?.optString("error")?.takeIf { it.isNotBlank() },
                    body?.takeIf { it.has("max_devices") }?.optInt("max_devices"),
                )
            }
            // On success a body that failed to parse is parsed again here, so a non-JSON 2xx reply
            // surfaces as JSONException.
            body ?: JSONObject(text)
        }
    }

    private fun joinResult(body: JSONObject): JoinResult {
        // A reply without a "livekit" object means voice is off on the server; its url and token
        // are required, while room_name falls back to "".
        val livekit = body.optJSONObject("livekit") ?: throw VoiceUnavailableException()
        return JoinResult(
            livekitUrl = livekit.getString("url"),
            livekitToken = livekit.getString("token"),
            roomId = body.getString("room_id"),
            roomName = body.optString("room_name"),
        )
    }

    companion object {
        private val jsonType = "application/json; charset=utf-8".toMediaType()

        /**
         * Built lazily and shared by every HubApi that does not pass its own client.
         */
        private val defaultClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
        }
    }
}
