/*
 * Tests BoardVoiceViewModel, which drives VoicePi boxes on the LAN, using in-memory VoicePiControl
 * and HubClient classes. It then checks VoicePiApi's HTTP reading against MockWebServer. The view
 * model gets the runTest scope and a StandardTestDispatcher on the same scheduler, so its work
 * runs only when the test calls advanceUntilIdle, runCurrent or advanceTimeBy. That is why every
 * action is followed by one of these before state is read. Prefs are real Robolectric preferences,
 * so ids and addresses saved by one search stay visible for the rest of the test.
 */
package com.privarix.app.voicepi

import androidx.test.core.app.ApplicationProvider
import com.privarix.app.network.HubApiException
import com.privarix.app.network.HubClient
import com.privarix.app.network.JoinResult
import com.privarix.app.network.MyRoom
import com.privarix.app.session.BoardVoiceState
import com.privarix.app.session.BoardVoiceViewModel
import com.privarix.app.settings.Prefs
import java.io.IOException
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BoardVoiceTest {
    /**
     * A new Prefs on each access over the same context, so saved values carry over within a test.
     */
    private val prefs get() = Prefs(ApplicationProvider.getApplicationContext<android.content.Context>())
    private val oak = MyRoom("r-oak", "Oak Room")

    /**
     * version() reports pi, and null means nothing answered. Each control call records itself and
     * changes status. When down is true, status throws IOException.
     */
    private class Pi(val pi: VoicePi?, var status: VoicePiStatus = VoicePiStatus()) : VoicePiControl {
        val calls = mutableListOf<String>()
        var down = false
        override fun version() = pi
        override fun status() = if (down) throw IOException("gone") else status
        // Whatever the token, joining puts the box in Oak Room and records the call.
        override fun join(token: String, name: String): String? {
            calls += "join $token $name"
            status = status.copy(roomId = "r-oak", roomName = "Oak Room")
            return "Oak Room"
        }
        override fun connect() { calls += "connect"; status = status.copy(voiceOn = true) }
        override fun disconnect() { calls += "disconnect"; status = status.copy(voiceOn = false) }
        override fun setAutoOff(minutes: Int) { calls += "auto-off $minutes"; status = status.copy(autoOffMinutes = minutes) }
    }

    private class Hub(var fail: Int? = null) : HubClient {
        override fun join(token: String, deviceId: String, name: String): JoinResult = error("unused")
        override fun leaveAsync(roomId: String, deviceId: String) = Unit
        override fun fetchRadioStreams(roomId: String) = emptyList<com.privarix.app.network.RadioStream>()
        override fun myRooms(cookie: String) = listOf(MyRoom("r-oak", "Oak Room"))
        /**
         * With fail set, roomToken throws HubApiException with that code; otherwise it returns a
         * fixed token.
         */
        override fun roomToken(cookie: String, roomId: String): String = fail?.let { throw HubApiException(it, null) } ?: "AB12CD"
    }

    /**
     * The finder probes each map key through version(). Controls are looked up with getValue,
     * which throws for an address not in the map.
     */
    private fun TestScope.model(pis: Map<String, Pi>, hub: HubClient = Hub(), cookie: String = "dr_session=abc") =
        BoardVoiceViewModel(
            VoicePiFinder({ pis[it]?.version() }, { pis.keys.toList() }), { null }, { pis.getValue(it) },
            hub, prefs, { cookie }, this, StandardTestDispatcher(testScheduler),
        )

    /**
     * The default is api 1, device id "vp-<address>" and name "Board <address>".
     */
    private fun pi(address: String, api: Int = 1, id: String? = "vp-$address") = Pi(VoicePi(address, "Board $address", api, id))

    private fun TestScope.ready(pi: Pi, hub: HubClient = Hub()) =
        model(mapOf("10.0.0.6" to pi), hub).apply { search(); advanceUntilIdle() }

    @Test
    fun searchOpensOneBoardListsSeveralAndSaysNoneOrTooOld() = runTest {
        // A single box found opens Ready and saves its device id.
        assertTrue(ready(pi("10.0.0.6")).state.value is BoardVoiceState.Ready)
        assertEquals("vp-10.0.0.6", prefs.voicePiDeviceId)
        // Cleared so the searches below do not start from a remembered id.
        prefs.voicePiDeviceId = ""

        val two = model(mapOf("a" to pi("a"), "b" to pi("b"))).apply { search(); advanceUntilIdle() }
        // Two boxes lead to Choose with both listed.
        assertEquals(2, (two.state.value as BoardVoiceState.Choose).pis.size)
        assertEquals(BoardVoiceState.NotFound, model(emptyMap()).apply { search(); advanceUntilIdle() }.state.value)
        // An api 0 box with no device id is reported as TooOld.
        assertTrue(model(mapOf("c" to pi("c", api = 0, id = null))).apply { search(); advanceUntilIdle() }.state.value is BoardVoiceState.TooOld)
    }

    @Test
    fun rememberedBoardIsAskedFirstAndOnlyTrustedWithItsDeviceId() = runTest {
        // Remembered id vp-1 at address old. The box now at old reports vp-other, so it is not
        // opened; the one at new reports vp-1, so it opens and new is saved as the address.
        prefs.voicePiDeviceId = "vp-1"
        prefs.voicePiAddress = "old"
        val moved = pi("old", id = "vp-other")
        val vm = model(mapOf("old" to moved, "new" to pi("new", id = "vp-1"))).apply { search(); advanceUntilIdle() }
        assertEquals("new", (vm.state.value as BoardVoiceState.Ready).pi.address)
        assertEquals("new", prefs.voicePiAddress)
    }

    @Test
    fun pickRoomTogglesAndAutoOff() = runTest {
        // With no device id, nothing is remembered from this box.
        val board = pi("10.0.0.6", id = null)
        // choose opens the box directly, without a search.
        val vm = model(mapOf("10.0.0.6" to board)).apply { choose(board.pi!!); advanceUntilIdle() }
        vm.pickRoom(oak); advanceUntilIdle()
        vm.toggle(); advanceUntilIdle()
        vm.setAutoOff(45); advanceUntilIdle()
        vm.setAutoOff(30); advanceUntilIdle()
        vm.toggle(); advanceUntilIdle()
        // Picking a room joins with the hub token and the box name, and the first toggle connects.
        // setAutoOff(45) leaves no entry in the record, setAutoOff(30) sends one, and the second
        // toggle disconnects.
        assertEquals(listOf("join AB12CD Board 10.0.0.6", "connect", "auto-off 30", "disconnect"), board.calls)
        val r = vm.state.value as BoardVoiceState.Ready
        assertEquals("Oak Room", r.status.roomName)
        // busy is back to false once all queued work has run.
        assertFalse(r.busy)
    }

    @Test
    fun pickRoomHubFailures() = runTest {
        fun TestScope.after(code: Int): BoardVoiceState.Ready {
            val board = pi("10.0.0.6", id = null)
            val vm = model(mapOf("10.0.0.6" to board), Hub(fail = code)).apply { choose(board.pi!!); advanceUntilIdle() }
            vm.pickRoom(oak); advanceUntilIdle()
            // When the hub refuses the token, the box is never asked to join.
            assertTrue(board.calls.isEmpty())
            return vm.state.value as BoardVoiceState.Ready
        }
        // 401 marks the state signed out and empties the room list; 404 gives ROOM_GONE, and the
        // 502 gives HUB_DOWN.
        after(401).let { assertFalse(it.signedIn); assertTrue(it.rooms.isEmpty()) }
        assertEquals(BoardVoiceViewModel.ROOM_GONE, after(404).message)
        assertEquals(BoardVoiceViewModel.HUB_DOWN, after(502).message)
    }

    @Test
    fun aFailedPollSaysSoAndTheNextGoodOneClearsIt() = runTest {
        val board = pi("10.0.0.6", id = null)
        val vm = model(mapOf("10.0.0.6" to board)).apply { choose(board.pi!!); advanceUntilIdle() }
        board.down = true
        // runCurrent runs the first poll without moving the clock, and that poll fails.
        vm.startPolling(); runCurrent()
        assertEquals(BoardVoiceViewModel.NO_ANSWER, (vm.state.value as BoardVoiceState.Ready).message)
        board.down = false
        // Moving past one POLL_MS interval runs the next poll, which succeeds and clears the
        // message.
        advanceTimeBy(BoardVoiceViewModel.POLL_MS + 1)
        assertNull((vm.state.value as BoardVoiceState.Ready).message)
        // runTest waits for coroutines still running in its scope, so the endless poll loop has to
        // be stopped.
        vm.stopPolling()
    }

    @Test
    fun voicePiApiSpeaksToTheVoicePage() {
        val server = MockWebServer()
        fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        val api = VoicePiApi(base = server.url("/"))
        // A version reply with api and device_id gives a VoicePi whose address is the server's
        // host.
        reply(200, """{"service":"dart-room-ui","name":"Board 7 voice","api":1,"device_id":"vp-1"}""")
        assertEquals(VoicePi(server.hostName, "Board 7 voice", 1, "vp-1"), api.version())
        // The version request carries the probe=1 query.
        assertEquals("/api/version?probe=1", server.takeRequest().path)
        // A reply with only local_version is read as an older page with the fixed name.
        reply(200, """{"local_version":"0.9"}""")
        assertEquals(OLDER_PAGE_NAME, api.version()!!.name)
        // A reply naming some other service is read as no VoicePi.
        reply(200, """{"service":"something-else"}""")
        assertNull(api.version())

        reply(200, """{"room_name":"Oak Room","voice_on":true,"off_in_s":90}""")
        // off_in_s is read as a Long.
        assertEquals(90L, api.status().offInS)
        reply(404, """{"message":"The hub refused token AB12CD"}""")
        val refused = runCatching { api.join("ab12cd", "Ann") }.exceptionOrNull() as VoicePiException
        // The token in the server's message comes back replaced by an ellipsis.
        assertEquals("The hub refused token …", refused.message)
        reply(503, "down")
        // A reply without a JSON message falls back to "HTTP <code>".
        assertEquals("HTTP 503", runCatching { api.connect() }.exceptionOrNull()!!.message)
        // Skips the remaining two version probes and the status request, so the next request taken
        // is the join.
        repeat(3) { server.takeRequest() }
        assertEquals("Ann", JSONObject(server.takeRequest().body.readUtf8()).getString("name"))
        assertFalse(runCatching { api.setAutoOff(45) }.isSuccess)
        // Six requests in all: three version probes, status, join and connect; the failing
        // setAutoOff adds none.
        assertEquals(6, server.requestCount)
        server.shutdown()
    }
}
