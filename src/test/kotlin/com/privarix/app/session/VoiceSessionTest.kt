/*
 * Provides shared test helpers: a mocked LiveKit Room, SessionDeps with everything on the main
 * thread, and FakeHub. It then tests PrivaRixViewModel's token join, leave, join error texts,
 * own-room join and the my-rooms refresh. Since all work runs on Dispatchers.Main.immediate, every
 * view model call has finished when it returns, and state.value can be read at once. Tests that
 * use the real HubApi point Prefs.hubUrl at a MockWebServer and queue its replies before the call.
 */
package com.privarix.app.session

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.privarix.app.network.HubApi
import com.privarix.app.network.HubClient
import com.privarix.app.network.JoinResult
import com.privarix.app.network.RadioStream
import com.privarix.app.service.ActiveSession
import com.privarix.app.service.VoiceService
import com.privarix.app.settings.Prefs
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A room whose connect succeeds at once; its SDK can't load its native library here. */
fun mockRoom(): Room {
    // A Mockito mock: calls that are not stubbed return defaults, and disconnect is only recorded
    // for verify.
    val room = mock(Room::class.java)
    // A stubbed participant gives mic calls an object to act on.
    `when`(room.localParticipant).thenReturn(mock(LocalParticipant::class.java))
    // Nothing ever emits into this flow, so collectors of room events just wait.
    `when`(room.events).thenReturn(object : EventListenable<RoomEvent> {
        override val events = MutableSharedFlow<RoomEvent>()
    })
    return room
}

/** The session's environment for tests: [room] as the LiveKit room, the mic allowed, all work on the main thread. */
fun testDeps(room: Room, hub: (String) -> HubClient = { HubApi(it) }, cookie: String = "") = SessionDeps(
    hub = hub,
    createRoom = { _, _ -> room },
    hasMicPermission = { true },
    deviceId = { "dev-1" },
    io = Dispatchers.Main.immediate,
    sessionCookie = { cookie },
)

/** A hub that puts every join into Oak Room, which has two radio stations; it records joins and leaves. */
class FakeHub : HubClient {
    // Joins and leaves are recorded as strings in call order, so tests can compare them exactly.
    val calls = mutableListOf<String>()
    // Every fetch returns this same list, so state can be compared against it directly.
    val streams = listOf(RadioStream("Lounge", "http://radio/lounge"), RadioStream("Jazz", "http://radio/jazz"))
    override fun join(token: String, deviceId: String, name: String): JoinResult {
        calls += "join $token $deviceId $name"
        return JoinResult("ws://lk", "lk-token", "r-oak", "Oak Room")
    }
    override fun leaveAsync(roomId: String, deviceId: String) {
        calls += "leave $roomId $deviceId"
    }
    override fun fetchRadioStreams(roomId: String) = streams
}

@RunWith(RobolectricTestRunner::class)
class VoiceSessionTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit creates a new instance per test, so each test gets its own server, which stop shuts
     * down.
     */
    private val server = MockWebServer()
    private val room = mockRoom()

    @After
    fun stop() = server.shutdown()

    private fun session(hub: (String) -> HubClient = { HubApi(it) }, cookie: String = "") =
        PrivaRixViewModel(app, testDeps(room, hub, cookie))

    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun tokenJoinConnectsWithTheRoomAndStreamsAndLeaveReturnsToIdle() {
        val hub = FakeHub()
        val vm = session(hub = { hub })
        // The token has surrounding spaces, and the recorded join shows "AB12CD", so connect trims
        // it.
        vm.connect(" AB12CD ", "Ann")

        val s = vm.state.value
        assertEquals(ConnectionState.CONNECTED, s.connectionState)
        assertEquals("Oak Room", s.roomName)
        assertEquals(hub.streams, s.radioStreams)
        assertEquals("join AB12CD dev-1 Ann", hub.calls.single())
        // Connecting starts VoiceService with ACTION_START.
        assertEquals(VoiceService.ACTION_START, shadowOf(app).nextStartedService.action)
        assertNotNull(ActiveSession.controls)

        // Leaving tells the hub the room id and device id, disconnects the room, returns to
        // DISCONNECTED and detaches the session controls.
        vm.disconnect()
        assertEquals("leave r-oak dev-1", hub.calls.last())
        verify(room).disconnect()
        assertEquals(ConnectionState.DISCONNECTED, vm.state.value.connectionState)
        assertNull(ActiveSession.controls)
    }

    @Test
    fun joinFailuresReadAsTheHubsAnswerSays() {
        val url = server.url("/").toString()
        // Queues the reply, sets the hub URL, connects with a new view model, checks that it
        // stayed disconnected, and returns the error text shown to the user.
        fun failure(prepare: () -> Unit, hubUrl: String = url): String? {
            prepare()
            Prefs(app).hubUrl = hubUrl
            return session().apply { connect("AB12CD", "Ann") }.state.value
                .also { assertEquals(ConnectionState.DISCONNECTED, it.connectionState) }.error
        }
        assertEquals(
            "The room is full (4 devices max). Ask someone to leave and try again.",
            failure({ reply(403, """{"error":"room_full","max_devices":4}""") }),
        )
        // A 404 unknown_token reply becomes a check-your-token message.
        assertEquals("No room matches this token. Check it and try again.", failure({ reply(404, """{"error":"unknown_token"}""") }))
        // A successful reply without livekit details means voice is off on the server.
        assertEquals("Voice chat is not enabled on this server.", failure({ reply(200, """{"room_id":"r","room_name":"R"}""") }))
        // The bad URL is rejected before any request is made, so nothing needs to be queued.
        assertEquals("The configured server address is not a valid URL.", failure({}, hubUrl = "ftp://hub.example"))
    }

    @Test
    fun joiningOnesOwnRoomSendsTheSessionCookie() {
        Prefs(app).hubUrl = server.url("/").toString()
        reply(200, """{"room_id":"r-oak","room_name":"Oak Room","livekit":{"url":"ws://lk","token":"t"}}""")
        // The second reply answers the radio stream fetch that follows a successful join.
        reply(200, """{"streams":[]}""")
        val vm = session(cookie = "dr_session=abc")
        // Joining by room id uses the rooms/{id}/join path with the session cookie instead of a
        // token.
        vm.connectRoom("r-oak", "Oak Room", "Ann")

        val join = server.takeRequest()
        assertEquals("/api/voice/rooms/r-oak/join", join.path)
        assertEquals("dr_session=abc", join.getHeader("Cookie"))
        assertEquals(ConnectionState.CONNECTED, vm.state.value.connectionState)
        // A successful own-room join stores the room id in Prefs.
        assertEquals("r-oak", Prefs(app).lastRoomId)
    }

    @Test
    fun refreshMyRoomsTellsSignedOutLoadedExpiredAndFailedApart() {
        Prefs(app).hubUrl = server.url("/").toString()
        // With the default cookie the refresh reports SIGNED_OUT and sends no request, as
        // requestCount 0 shows.
        val signedOut = session().apply { refreshMyRooms() }.state.value
        assertEquals(RoomsState.SIGNED_OUT, signedOut.roomsState)
        assertEquals(0, server.requestCount)

        reply(200, """{"rooms":[{"id":"r-oak","name":"Oak Room"}]}""")
        val ready = session(cookie = "dr_session=abc").apply { refreshMyRooms() }.state.value
        assertEquals(RoomsState.READY, ready.roomsState)
        // A loaded list also marks the state as signed in.
        assertTrue(ready.signedIn)
        assertEquals("Oak Room", ready.myRooms.single().name)

        reply(401, """{"error":"signed_out"}""")
        // These mirror HubApi's RoomsResult: 401 gives EXPIRED and 500 gives FAILED.
        assertEquals(RoomsState.EXPIRED, session(cookie = "dr_session=old").apply { refreshMyRooms() }.state.value.roomsState)
        reply(500, "")
        assertEquals(RoomsState.FAILED, session(cookie = "dr_session=abc").apply { refreshMyRooms() }.state.value.roomsState)
    }
}
