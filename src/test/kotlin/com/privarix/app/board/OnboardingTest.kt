/*
 * Tests the linking flow in Onboarding against in-memory BoardHub and BridgeLan classes and a
 * finder lambda, with sleeping turned off and a limit of three status polls. It then tests
 * BoardFinder's de-duplication and its fallback probing. Last, it tests HttpLanProbe and
 * HttpBridgeLan against one MockWebServer, whose queued replies are used up in request order.
 */
package com.privarix.app.board

import com.privarix.app.network.HubApiException
import java.io.IOException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OnboardingTest {
    /**
     * Unlinked with no controller, so link goes ahead unless a test copies it with other values.
     */
    private val board = BoardHello("10.0.0.7", "Board 7", "rig-7", linked = false, controllerName = null)

    /**
     * pairCode throws the given exception, if there is one, and otherwise returns a fixed code.
     * confirm records each rig id so tests can check whether confirmation happened.
     */
    private class Hub(val fail: Exception? = null) : BoardHub {
        val confirmed = mutableListOf<String>()
        override fun pairCode(): String = fail?.let { throw it } ?: "123456"
        override fun confirm(rigId: String) { confirmed += rigId }
    }

    private class Bridge(val bridge: Boolean = true, val onboard: String = "claimed", statuses: List<String> = emptyList()) : BridgeLan {
        /**
         * Each status call takes the next queued answer; once the queue is empty every call
         * answers "claimed".
         */
        val statuses = ArrayDeque(statuses)
        override fun hasBridge(ip: String) = bridge
        override fun onboard(ip: String, code: String) = onboard
        override fun status(ip: String) = statuses.removeFirstOrNull() ?: "claimed"
    }

    private fun onboarding(
        found: FindResult = FindResult(emptyList()),
        hub: BoardHub = Hub(),
        bridge: BridgeLan = Bridge(),
        session: Boolean = true,
    ) = Onboarding(object : Finder { override fun find() = found }, hub, bridge, { session }, sleep = {}, maxPolls = 3)

    @Test
    fun searchOutcomes() {
        val other = board.copy(ip = "10.0.0.8", rigId = "rig-8")
        // Without a session, search reports NoSession even though a board was found.
        assertEquals(LinkState.NoSession, onboarding(FindResult(listOf(board)), session = false).search())
        assertEquals(LinkState.Found(board), onboarding(FindResult(listOf(board))).search())
        assertEquals(LinkState.Pick(listOf(board, other)), onboarding(FindResult(listOf(board, other))).search())
        // The second list holds addresses that answered only the fallback probe; with no boards,
        // any entry there gives NotTrainer.
        assertEquals(LinkState.NotTrainer, onboarding(FindResult(emptyList(), listOf("10.0.0.9"))).search())
        assertEquals(LinkState.NotFound, onboarding().search())
    }

    @Test
    fun linkRefusalsAndHubCodes() {
        val controlled = board.copy(linked = true, controllerName = "Other app")
        // A board already linked to another controller is refused at once, and the message names
        // both the board and the controller.
        assertEquals(LinkState.Error("Board 7 is controlled by Other app — Unlink it on the board first"), onboarding().link(controlled))
        assertEquals(LinkState.NoBridge, onboarding(bridge = Bridge(bridge = false)).link(board))
        assertEquals(LinkState.NoSession, onboarding(session = false).link(board))
        // pairCode fails with the given HTTP code. 403 means no session, 409 means another account
        // owns the board, 410 means the code expired, and any other code is quoted in the error.
        fun hubSays(code: Int) = onboarding(hub = Hub(HubApiException(code, null))).link(board)
        assertEquals(LinkState.NoSession, hubSays(403))
        assertEquals(LinkState.Error("This board belongs to another account"), hubSays(409))
        assertEquals(LinkState.Expired, hubSays(410))
        assertEquals(LinkState.Error("dart-room.com said 500"), hubSays(500))
        // An IOException from the hub turns into a retry message rather than an exception.
        assertEquals(LinkState.Error("Lost the connection — try again"), onboarding(hub = Hub(IOException("reset"))).link(board))
    }

    @Test
    fun claimedBoardIsConfirmedThenLinksOrExpires() {
        val hub = Hub()
        // The first status is "claimed", which makes Onboarding confirm rig-7 with the hub. The
        // second is "linked", which ends the flow with the board's name.
        assertEquals(LinkState.Linked("Board 7"), onboarding(hub = hub, bridge = Bridge(statuses = listOf("claimed", "linked"))).link(board))
        assertEquals(listOf("rig-7"), hub.confirmed)
        // Bridge() answers "claimed" every time, so after three polls the link is Expired.
        assertEquals(LinkState.Expired, onboarding(bridge = Bridge()).link(board))
        val refused = Hub()
        // The onboard answer is quoted in the error, and the hub is never asked to confirm.
        assertEquals(LinkState.Error("The board could not link (error)"), onboarding(hub = refused, bridge = Bridge(onboard = "error")).link(board))
        assertTrue(refused.confirmed.isEmpty())
    }

    @Test
    fun finderDedupesByRigIdAndHuntsOfflineBoardsOnlyWhenNoneAnswered() {
        val probed = mutableListOf<String>()
        // switchAnswers records each address it is asked about, which shows whether the fallback
        // probe ran.
        fun probe(hellos: Map<String, BoardHello>, switches: Set<String>) = object : LanProbe {
            override fun hello(ip: String) = hellos[ip]
            override fun switchAnswers(ip: String) = (ip in switches).also { probed += ip }
        }
        val twice = mapOf("a" to board.copy(ip = "a"), "b" to board.copy(ip = "b"))
        // a and b share rig-7, so only the first, a, is kept. Because some address answered hello,
        // no switch probes run and c is never reported.
        assertEquals(FindResult(listOf(board.copy(ip = "a"))), BoardFinder(probe(twice, setOf("c")), { listOf("a", "b", "c") }).find(null))
        assertTrue(probed.isEmpty())

        // Nothing answers hello, so every address is switch-probed and only c answers. The list is
        // sorted so the check does not depend on probe order.
        assertEquals(FindResult(emptyList(), listOf("c")), BoardFinder(probe(emptyMap(), setOf("c")), { listOf("a", "c") }).find(null))
        assertEquals(listOf("a", "c"), probed.sorted())
    }

    @Test
    fun httpProbeAndBridgeSpeakToTheBoard() {
        val server = MockWebServer()
        // Replies are used in order: a hello with an empty board_name, then api 0, then the bridge
        // check, then 409, then a status, then 500. Both probe ports point at this server.
        server.enqueue(MockResponse().setBody("""{"api":1,"rig_id":"rig-7","board_name":"","linked":true,"controller_name":null}"""))
        server.enqueue(MockResponse().setBody("""{"api":0,"rig_id":"rig-7"}"""))
        server.enqueue(MockResponse().setBody("""{"onboard":true}"""))
        server.enqueue(MockResponse().setResponseCode(409).setBody("{}"))
        server.enqueue(MockResponse().setBody("""{"state":"linked"}"""))
        server.enqueue(MockResponse().setResponseCode(500))
        val ip = server.hostName
        val probe = HttpLanProbe(controlPort = server.port, switchPort = server.port)
        // An empty board_name falls back to the rig id as the board's name.
        assertEquals(BoardHello(ip, "rig-7", "rig-7", linked = true, controllerName = null), probe.hello(ip))
        // A hello reply with api 0 is read as no board.
        assertNull(probe.hello(ip))
        // takeRequest returns the earliest recorded request, which is the first hello.
        assertEquals("/api/control/v1/hello", server.takeRequest().path)

        val bridge = HttpBridgeLan(port = server.port)
        assertTrue(bridge.hasBridge(ip))
        // The 409 reply to onboard is reported as the answer "error", not thrown.
        assertEquals("error", bridge.onboard(ip, "123456"))
        assertEquals("linked", bridge.status(ip))
        // A 500 reply makes onboard throw.
        assertFalse(runCatching { bridge.onboard(ip, "123456") }.isSuccess)
        server.shutdown()
    }
}
