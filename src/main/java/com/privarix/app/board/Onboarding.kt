package com.privarix.app.board

import com.privarix.app.network.HubApiException
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

/**
 * The whole add-board dance in one place: find boards, pick, get a code from
 * the hub, hand it to the board, watch it settle. Failures come back as
 * LinkStates, not exceptions, so the screen only has to render them.
 */
class Onboarding(
    private val finder: Finder,
    private val hub: BoardHub,
    private val bridge: BridgeLan,
    private val hasSession: () -> Boolean,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val maxPolls: Int = 120,
) {
    /** Scan for boards; the screen shows this state. The sweep is network
     *  work — call this off the main thread. */
    fun search(): LinkState {
        if (!hasSession()) return LinkState.NoSession
        val result = finder.find()
        return when {
            // Any answering board wins over trainerOff devices; NotTrainer only when no board
            // answered.
            result.boards.size == 1 -> LinkState.Found(result.boards[0])
            result.boards.size > 1 -> LinkState.Pick(result.boards)
            result.trainerOff.isNotEmpty() -> LinkState.NotTrainer
            else -> LinkState.NotFound
        }
    }

    /** Link a board. Blocking — run it off the main thread. */
    fun link(board: BoardHello): LinkState {
        if (!hasSession()) return LinkState.NoSession
        // Refused only when another named controller holds it; linked with no controller name, or
        // to dart-room.com, goes ahead.
        if (board.linked && board.controllerName != null && board.controllerName != DART_ROOM) {
            return LinkState.Error("${board.boardName} is controlled by ${board.controllerName} — Unlink it on the board first")
        }
        // Checked before asking the hub, so no code is fetched for a board that cannot take it.
        if (!bridge.hasBridge(board.ip)) return LinkState.NoBridge
        return try {
            val code = hub.pairCode()
            val onboard = bridge.onboard(board.ip, code)
            // Anything but "claimed" ends here, and the hub confirm is skipped.
            if (onboard != "claimed") return stateOf(onboard, board)
            hub.confirm(board.rigId)
            // Poll the board until it leaves the "claimed" state.
            repeat(maxPolls) {
                val status = bridge.status(board.ip)
                // With defaults: 120 polls × 2000 ms sleeps is about 4 minutes before Expired.
                if (status != "claimed") return stateOf(status, board)
                sleep(POLL_MS)
            }
            LinkState.Expired
        } catch (e: HubApiException) {
            when (e.code) {
                401, 403 -> LinkState.NoSession
                409 -> LinkState.Error("This board belongs to another account")
                410 -> LinkState.Expired
                else -> LinkState.Error("dart-room.com said ${e.code}")
            }
        } catch (e: IOException) {
            LinkState.Error("Lost the connection — try again")
        }
    }

    // Unknown statuses are shown raw inside the error message.
    private fun stateOf(status: String, board: BoardHello): LinkState = when (status) {
        "linked" -> LinkState.Linked(board.boardName)
        "expired" -> LinkState.Expired
        else -> LinkState.Error("The board could not link ($status)")
    }

    companion object {
        const val DART_ROOM = "dart-room.com"
        const val POLL_MS = 2000L
    }
}

internal val json = "application/json".toMediaType()

/**
 * Shared LAN client, more patient than the probe's 600 ms connect and 1.5 s read.
 */
internal val lanClient = OkHttpClient.Builder()
    .connectTimeout(2, TimeUnit.SECONDS)
    .readTimeout(10, TimeUnit.SECONDS)
    .build()
