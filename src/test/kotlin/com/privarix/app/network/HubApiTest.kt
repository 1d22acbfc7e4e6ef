/*
 * Checks the requests HubApi sends and how it reads the hub's replies and errors. Each test queues
 * a MockWebServer reply just before the call that uses it, then reads the recorded request with
 * takeRequest to check its method, path, headers or body.
 */
package com.privarix.app.network

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HubApiTest {
    private val server = MockWebServer()
    /**
     * lazy defers server.url, which starts the server, until the first call.
     */
    private val hub by lazy { HubApi(server.url("/").toString()) }

    @After
    fun stop() = server.shutdown()

    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun callsTheDocumentedPathsAndReadsTheirReplies() {
        reply(200, """{"room_id":"r-oak","room_name":"Oak Room","livekit":{"url":"ws://lk","token":"t1"}}""")
        // The join token travels in the JSON body. The reply's livekit url and token come back
        // together with the room id and name.
        assertEquals(JoinResult("ws://lk", "t1", "r-oak", "Oak Room"), hub.join("AB12CD", "dev-1", "Ann"))
        val join = server.takeRequest()
        assertEquals("POST /api/voice/join", "${join.method} ${join.path}")
        assertEquals("AB12CD", JSONObject(join.body.readUtf8()).getString("token"))

        reply(200, """{"token":"EF34GH"}""")
        // The cookie string is sent as-is in the Cookie header.
        assertEquals("EF34GH", hub.roomToken("dr_session=abc", "r-elm"))
        val token = server.takeRequest()
        assertEquals("/api/voice/rooms/r-elm/token", token.path)
        assertEquals("dr_session=abc", token.getHeader("Cookie"))

        reply(200, """{"streams":[{"name":"Lounge","url":"http://radio/lounge"}]}""")
        assertEquals(listOf(RadioStream("Lounge", "http://radio/lounge")), hub.fetchRadioStreams("r-oak"))
        assertEquals("/api/voice/rooms/r-oak/radio", server.takeRequest().path)

        reply(200, """{"rooms":[{"id":"r-oak","name":"Oak Room"}]}""")
        assertEquals(RoomsResult.Ok(listOf(MyRoom("r-oak", "Oak Room"))), hub.myRoomsResult("dr_session=abc"))
        assertEquals("/api/me/rooms", server.takeRequest().path)
    }

    @Test
    fun failuresMapToTheirErrors() {
        // The JSON error body fills the exception: HTTP code, error name and max_devices.
        reply(403, """{"error":"room_full","max_devices":4}""")
        val full = runCatching { hub.join("AB12CD", "dev-1", "Ann") }.exceptionOrNull() as HubApiException
        assertEquals(listOf(403, "room_full", 4), listOf(full.code, full.error, full.maxDevices))

        // A body that is not JSON still produces HubApiException, with the code kept and error
        // left null.
        reply(502, "<html>bad gateway</html>")
        val gateway = runCatching { hub.fetchRadioStreams("r") }.exceptionOrNull() as HubApiException
        assertEquals(502, gateway.code)
        assertNull(gateway.error)

        // A successful join reply with no livekit object raises VoiceUnavailableException.
        reply(200, """{"room_id":"r","room_name":"R"}""")
        assertEquals(VoiceUnavailableException::class, runCatching { hub.join("t", "d", "n") }.exceptionOrNull()!!::class)

        // myRoomsResult returns values instead of throwing: 401 gives Expired and 500 gives
        // Failed.
        reply(401, """{"error":"signed_out"}""")
        assertEquals(RoomsResult.Expired, hub.myRoomsResult("dr_session=old"))
        reply(500, "")
        assertEquals(RoomsResult.Failed, hub.myRoomsResult("dr_session=abc"))

        // The constructor rejects a non-HTTP scheme straight away.
        assertEquals(InvalidHubUrlException::class, runCatching { HubApi("ftp://hub.example") }.exceptionOrNull()!!::class)
    }
}
