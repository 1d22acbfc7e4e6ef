package com.privarix.app.session

import androidx.annotation.VisibleForTesting
import com.privarix.app.network.HubApiException
import com.privarix.app.network.HubClient
import com.privarix.app.network.MyRoom
import com.privarix.app.settings.Prefs
import com.privarix.app.voicepi.VoicePi
import com.privarix.app.voicepi.VoicePiApi
import com.privarix.app.voicepi.VoicePiControl
import com.privarix.app.voicepi.VoicePiException
import com.privarix.app.voicepi.VoicePiFinder
import com.privarix.app.voicepi.VoicePiStatus
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Voice control over the board's Voice Pi, found on the network.
 *
 * This drives the controls ON the board over its LAN page — status, join, and connect, disconnect and
 * auto-off — so a player at the board can run the room's voice from the phone.
 *
 * The dependencies arrive by constructor and the work runs in the given scope, so the whole
 * find → choose → drive → re-read flow can be tested without a board or a device.
 */
class BoardVoiceViewModel(
    private val finder: VoicePiFinder,
    private val prefix: () -> String?,
    private val apiFor: (String) -> VoicePiControl,
    private val hub: HubClient,
    private val prefs: Prefs,
    private val cookie: () -> String,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    private val _state = MutableStateFlow<BoardVoiceState>(BoardVoiceState.Searching)
    val state: StateFlow<BoardVoiceState> = _state

    private var searchJob: Job? = null
    private var pollJob: Job? = null

    /** Bumped on every write so the background status poll cannot stomp one that is in flight. */
    private var writeSeq = 0L

    /**
     * Find the board voice page on the segment, then settle: a board that can be picked without asking
     * opens, several go to [BoardVoiceState.Choose], none to [BoardVoiceState.NotFound].
     *
     * A Pi it has seen before is asked FIRST, at the address it last answered at. Only when that fails
     * does the segment search run.
     */
    fun search() {
        // Cancelling first keeps an earlier search from settling the state after this one has
        // reset it to Searching.
        searchJob?.cancel()
        _state.value = BoardVoiceState.Searching
        searchJob = scope.launch {
            val remembered = withContext(io) { rememberedAtItsLastAddress() }
            if (remembered != null) {
                open(remembered)
                return@launch
            }
            val found = withContext(io) { finder.find(prefix()) }
            // An empty list picks nothing, so checking for empty after this call is enough for the
            // NotFound case.
            val pick = pickFrom(found)
            when {
                found.isEmpty() -> _state.value = BoardVoiceState.NotFound
                pick != null -> open(pick)
                else -> _state.value = BoardVoiceState.Choose(found)
            }
        }
    }

    /** Drive the Pi the user picked from the choose screen. */
    fun choose(pi: VoicePi) {
        searchJob?.cancel()
        searchJob = scope.launch { open(pi) }
    }

    /** Point the Pi at one of the user's rooms. The Pi joins it with a room token from the hub. */
    fun pickRoom(room: MyRoom) = write { r ->
        if (!r.signedIn) return@write r
        val token = try {
            hub.roomToken(cookie(), room.id)
        } catch (e: HubApiException) {
            return@write when (e.code) {
                // A 401 means the cookie's session is no longer valid, so the room list is cleared
                // along with signedIn.
                401 -> r.copy(signedIn = false, rooms = emptyList(), message = null)
                // Re-reading the rooms drops the one that has gone. Only the list is taken, so
                // signedIn keeps its earlier value.
                404 -> r.copy(rooms = rooms().second, message = ROOM_GONE)
                else -> r.copy(message = HUB_DOWN)
            }
        } catch (e: IOException) {
            return@write r.copy(message = HUB_DOWN)
        }
        // The player's name if the board reports one, else the board's own name.
        apiFor(r.pi.address).join(token, r.status.playerName ?: r.pi.name)
        // Status is read again after the join so the screen shows the room the board reports, not
        // the one that was asked for.
        r.copy(status = apiFor(r.pi.address).status(), message = null)
    }

    /** Turn the Pi's voice on or off. A Pi not in a room is left alone. */
    fun toggle() = write { r ->
        if (r.status.roomName == null) return@write r
        val api = apiFor(r.pi.address)
        // The last known status decides the direction. If the board changed since the last poll,
        // this flips it based on older data.
        if (r.status.voiceOn) api.disconnect() else api.connect()
        r.copy(status = api.status(), message = null)
    }

    /** Set the idle dial-down. Only the minutes it itself offers are passed on. */
    fun setAutoOff(minutes: Int) = write { r ->
        if (minutes !in VoicePiApi.AUTO_OFF_CHOICES) return@write r
        val api = apiFor(r.pi.address)
        api.setAutoOff(minutes)
        r.copy(status = api.status(), message = null)
    }

    /** Re-read the room list, so a room created since the screen opened is there to pick. */
    fun refreshRooms() {
        val r = _state.value as? BoardVoiceState.Ready ?: return
        scope.launch {
            val (signedIn, rooms) = withContext(io) { rooms() }
            update(r.pi) { cur -> cur.copy(signedIn = signedIn, rooms = rooms) }
        }
    }

    /** Keep the board's status current while its controls are on screen, re-reading it every [POLL_MS]. */
    fun startPolling() {
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (isActive) {
                pollOnce()
                // The delay comes after the read, so the first status read is immediate. Each
                // cycle is 3 s plus however long the read takes.
                delay(POLL_MS)
            }
        }
    }

    private suspend fun pollOnce() {
        val r = _state.value as? BoardVoiceState.Ready ?: return
        if (r.busy) return
        // This is captured before the read. Any write that starts or ends during the read changes
        // writeSeq and discards this result.
        val sent = writeSeq
        val fresh = withContext(io) { runCatching { apiFor(r.pi.address).status() } }
        // A write that started while this was reading makes this status older than its result.
        if (sent != writeSeq) return
        // A good poll CLEARS a staleness message (the Pi came back) and never owns a real one.
        update(r.pi) { cur ->
            if (cur.busy) return@update cur
            fresh.fold(
                onSuccess = { cur.copy(status = it, message = cur.message.takeIf { m -> m != NO_ANSWER }) },
                onFailure = { cur.copy(message = NO_ANSWER) },
            )
        }
    }

    fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    fun close() {
        searchJob?.cancel()
        searchJob = null
        stopPolling()
    }

    private suspend fun open(pi: VoicePi) {
        // Remember the board before judging its edition, so the next search can ask it first.
        pi.deviceId?.let { id ->
            prefs.voicePiDeviceId = id
            prefs.voicePiAddress = pi.address
        }
        // This runs after the board is remembered, so a too-old board is still asked first on the
        // next search.
        if (pi.api < 1) {
            // reached, but its API edition is too old for the app
            _state.value = BoardVoiceState.TooOld(pi)
            return
        }
        // If the status read fails, the screen still opens as Ready with a default status and the
        // NO_ANSWER message.
        val statusTry = withContext(io) { runCatching { apiFor(pi.address).status() } }
        val (signedIn, rooms) = withContext(io) { rooms() }
        _state.value = BoardVoiceState.Ready(
            pi = pi,
            status = statusTry.getOrDefault(VoicePiStatus()),
            rooms = rooms,
            signedIn = signedIn,
            message = if (statusTry.isFailure) NO_ANSWER else null,
        )
    }

    /**
     * The board this screen opened at its last answering address — or null, which means "go and look".
     *
     * The answer is only trusted if it reports the remembered device id: the address may now belong to
     * another board. Null falls through to the full search, never to an error.
     */
    @VisibleForTesting
    internal fun rememberedAtItsLastAddress(): VoicePi? {
        val asked = prefs.voicePiDeviceId
        val at = prefs.voicePiAddress
        if (asked.isBlank() || at.isBlank()) return null
        // Any failure, including an address nobody answers at, gives null, and the segment search
        // runs instead.
        val found = runCatching { apiFor(at).version() }.getOrNull() ?: return null
        return found.takeIf { it.deviceId == asked }
    }

    /** The board to open without asking, or null to let the user choose. */
    private fun pickFrom(found: List<VoicePi>): VoicePi? {
        // With one board at api 0 found, it is opened so the TooOld notice shows rather than a
        // choose list of one.
        found.singleOrNull()?.let { only ->
            if (only.api < 1) return only   // one board, but one the app can't drive: open it to show the notice
        }
        // A board driven before is picked only if it is among those that answered.
        val asked = prefs.voicePiDeviceId
        // Once a device id is remembered, only that board opens by itself. Two other boards
        // answering with no match gives null, which leads to Choose.
        if (asked.isNotBlank()) return found.firstOrNull { it.deviceId == asked }
        // A lone board with no device id is not opened automatically, because it could not be
        // remembered.
        return found.singleOrNull()?.takeIf { it.deviceId != null }
    }

    /** Whether the hub cookie holds a session, and that user's rooms (empty when they can't be read). */
    @VisibleForTesting
    internal fun rooms(): Pair<Boolean, List<MyRoom>> {
        val c = cookie()
        // Sign-in is judged only from the cookie text, with no call to the hub.
        val signedIn = c.contains("dr_session=")
        // If the rooms cannot be read, the user stays signed in with an empty list.
        val rooms = if (signedIn) runCatching { hub.myRooms(c) }.getOrDefault(emptyList()) else emptyList()
        return signedIn to rooms
    }

    private fun write(change: (BoardVoiceState.Ready) -> BoardVoiceState.Ready) {
        val r = _state.value as? BoardVoiceState.Ready ?: return
        if (r.busy) return
        // Busy is set before the launch, so a second tap arrives at the busy check above and is
        // ignored.
        _state.value = r.copy(busy = true)
        writeSeq++
        scope.launch {
            // The write runs off the main thread; a failure becomes the state's message.
            val next = withContext(io) {
                try {
                    change(r)
                } catch (e: VoicePiException) {
                    r.copy(message = e.message)
                } catch (e: IOException) {
                    r.copy(message = NO_ANSWER)
                }
            }
            // Bumped again so a poll that was in flight during the write does not land over its result.
            writeSeq++
            update(r.pi) { next.copy(busy = false) }
        }
    }

    private fun update(pi: VoicePi, change: (BoardVoiceState.Ready) -> BoardVoiceState.Ready) {
        val cur = _state.value as? BoardVoiceState.Ready ?: return
        // A result for a board that is no longer shown is dropped.
        if (cur.pi == pi) _state.value = change(cur)   // the screen may have moved on to another board
    }

    companion object {
        const val SIGN_IN = "Sign in to pick one of your rooms."
        const val ROOM_GONE = "That room is no longer yours"
        const val HUB_DOWN = "Could not reach hub.example — try again."
        const val NO_ANSWER = "The board's voice page did not answer."

        /** Interval between status reads while polling. */
        const val POLL_MS = 3_000L
    }
}
