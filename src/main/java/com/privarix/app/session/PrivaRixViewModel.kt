/*
 * Drives one voice session for the UI: it joins through a hub client, builds and connects a
 * LiveKit room, mirrors room events and audio routes into a single UiState flow, and tears it all
 * down on leave, failure or clearing. Every change lands in _state; the foreground notification
 * follows it through notificationUpdates, and remote track gains are recomputed from it by
 * gainFor. The room is rebuilt when audio quality or the Bluetooth choice moves the session on or
 * off the call-audio path, at once from the settings methods or after the route monitor's change
 * has held. Radio is stopped before each rebuild and resumed afterwards when the saved preference
 * asks for it. The top-level functions are pure helpers over UiState.
 */
package com.privarix.app.session

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.privarix.app.audio.AudioDeviceMonitor
import com.privarix.app.audio.AudioQuality
import com.privarix.app.audio.AudioRouteSnapshot
import com.privarix.app.network.HubClient
import com.privarix.app.network.JoinResult
import com.privarix.app.network.RadioStream
import com.privarix.app.network.RoomsResult
import com.privarix.app.radio.RadioPlayer
import com.privarix.app.service.ActiveSession
import com.privarix.app.service.SessionControls
import com.privarix.app.service.VoiceService
import com.privarix.app.settings.Prefs
import com.privarix.app.web.Role
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.RemoteAudioTrack
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

class PrivaRixViewModel(
    application: Application,
    private val deps: SessionDeps,
) : AndroidViewModel(application) {

    /**
     * Lets the view model be built from the Application alone, with a no-argument SessionDeps
     * supplying every dependency.
     */
    constructor(application: Application) : this(application, SessionDeps())

    /**
     * Declared before _state because properties initialize in text order and idleState reads
     * prefs.
     */
    private val prefs = Prefs(application)

    private val _state = MutableStateFlow(idleState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private var room: Room? = null
    private var eventJob: Job? = null
    private var sessionJob: Job? = null
    private val micMutex = Mutex()

    /**
     * Empty means there is no hub membership to leave; openSession sets it as soon as the hub join
     * returns and endSession clears it after leaving.
     */
    private var roomId: String = ""

    /**
     * Lazy, so the id is only resolved when a join or leave first needs it.
     */
    private val deviceId: String by lazy { deps.deviceId(application) }

    // Handed to the foreground service so its notification actions reach this session.
    private val controls = object : SessionControls {
        override fun toggleMic() = this@PrivaRixViewModel.toggleMic()

        override fun leave() = disconnect()

        override fun stepVoiceVolume(direction: Int) = this@PrivaRixViewModel.stepVoiceVolume(direction)
    }

    /**
     * The last two lambdas write into state: one stores the reported now-playing line, the other
     * marks the radio stopped and clears that line.
     */
    private val radio = RadioPlayer(
        viewModelScope,
        { onEvent -> deps.radioEngine(application, onEvent) },
        { line -> _state.update { it.copy(radioNowPlaying = line) } },
        { _state.update { it.copy(radioPlaying = false, radioNowPlaying = "") } },
    )

    /**
     * Remembered so a rebuild for an audio change rejoins the same way the user first joined.
     */
    private var target: JoinTarget? = null

    /**
     * Rebuilds state from saved prefs only, so every session field (participants, streams, room
     * name, flags) falls back to its default; sheetRule is passed in because it is not read from
     * prefs here.
     */
    private fun idleState(error: String? = null, sheetRule: Boolean = false) = UiState(
        savedName = prefs.playerName,
        savedToken = prefs.token,
        savedRoomId = prefs.lastRoomId,
        savedRoomName = prefs.lastRoomName,
        error = error,
        bluetoothEnabled = prefs.bluetoothPreferred,
        audioQuality = prefs.audioQuality,
        radioVolume = prefs.radioVolume,
        voiceVolume = prefs.voiceVolume,
        sheetRule = sheetRule,
        sheetOpponentVolume = prefs.sheetOpponentVolume,
        sheetCallerVolume = prefs.sheetCallerVolume,
    )

    // What is driving each output right now
    private val audioDevices = AudioDeviceMonitor(
        application,
        { prefs.bluetoothPreferred },
        ::applyRoutes,
    )

    /**
     * audioDevices is initialized above this block, while audioRebuild and roomCallAudio below it
     * are not yet; applyRoutes only reaches audioRebuild when roomCallAudio is non-null, which
     * needs an open room.
     */
    init {
        audioDevices.refresh()
        syncNotification()
    }

    // Rebuilds the room once the audio path has stayed different from the live room's for the delay.
    private val audioRebuild = Settle(
        viewModelScope,
        3000L,
        { needsAudioRebuild(roomCallAudio, _state.value) },
        ::reconnectForAudioChange,
    )

    // The audio path the live room was built for, not the one state or prefs now say.
    private var roomCallAudio: Boolean? = null

    /**
     * Runs for the view model's lifetime, pushing mic, now-playing and voice level into the
     * service notification; voicePercent 75 becomes a 0.75 level.
     */
    private fun syncNotification() {
        viewModelScope.launch {
            notificationUpdates(state).collect { content ->
                // Null content means the session isn't connected; nothing to refresh then.
                content?.let {
                    VoiceService.refresh(
                        getApplication<Application>(),
                        it.micMuted,
                        it.nowPlaying,
                        it.voicePercent / 100f,
                    )
                }
            }
        }
    }

    /**
     * Route monitor callback: merges the snapshot into state, then arms the settle timer only if
     * the live room was built for the other audio path.
     */
    internal fun applyRoutes(routes: AudioRouteSnapshot) {
        _state.update {
            it.copy(
                bluetoothEnabled = routes.bluetoothEnabled,
                bluetoothAvailable = routes.bluetoothAvailable,
                activeOutput = routes.activeOutput,
                activeInput = routes.activeInput,
            )
        }
        if (needsAudioRebuild(roomCallAudio, _state.value)) {
            audioRebuild.poke()
        }
    }

    /**
     * Saves the token exactly as typed but joins with the trimmed one, so leading or trailing
     * spaces are ignored by the hub while the field keeps them.
     */
    fun connect(
        token: String,
        name: String,
    ) {
        // CONNECTING is set synchronously in start, so a second tap while a join is in flight
        // lands here and does nothing.
        if (_state.value.connectionState != ConnectionState.DISCONNECTED) return // already opening or open

        if (!deps.hasMicPermission(getApplication<Application>())) {
            _state.update { it.copy(error = "Dart Room needs microphone access to join voice. Allow it in Settings → Apps → Dart Room.") }
            return
        }
        prefs.token = token
        start(JoinTarget.Token(token.trim()), name, token)
    }

    /**
     * Stores the room id and name before joining, so they stay saved even when the join fails; the
     * saved token is passed through unchanged.
     */
    fun connectRoom(
        roomId: String,
        roomName: String,
        name: String,
    ) {
        if (_state.value.connectionState != ConnectionState.DISCONNECTED) return

        if (!deps.hasMicPermission(getApplication<Application>())) {
            _state.update { it.copy(error = "Dart Room needs microphone access to join voice. Allow it in Settings → Apps → Dart Room.") }
            return
        }
        prefs.lastRoomId = roomId
        prefs.lastRoomName = roomName
        _state.update { it.copy(savedRoomId = roomId, savedRoomName = roomName) }
        start(JoinTarget.RoomId(roomId), name, _state.value.savedToken)
    }

    /**
     * Without a dr_session cookie the list is cleared and marked signed out with no network call;
     * otherwise LOADING is shown until the fetch finishes.
     */
    fun refreshMyRooms() {
        val cookie = deps.sessionCookie()
        if (!cookie.contains("dr_session=")) {
            _state.update { it.copy(myRooms = emptyList(), signedIn = false, roomsState = RoomsState.SIGNED_OUT) }
            return
        }
        _state.update { it.copy(signedIn = true, roomsState = RoomsState.LOADING) }
        viewModelScope.launch {
            val result = withContext(deps.io) { myRooms(cookie) }
            _state.update {
                when (result) {
                    is RoomsResult.Ok -> {
                        // Keep the saved room's name current.
                        val match = result.rooms.firstOrNull { r -> r.id == it.savedRoomId }
                        // Only the stored name is refreshed here; savedRoomName in state is left
                        // as it was.
                        if (match != null) prefs.lastRoomName = match.name
                        it.copy(myRooms = result.rooms, roomsState = RoomsState.READY)
                    }
                    RoomsResult.Expired ->
                        it.copy(myRooms = emptyList(), roomsState = RoomsState.EXPIRED)
                    RoomsResult.Failed ->
                        it.copy(myRooms = emptyList(), roomsState = RoomsState.FAILED)
                }
            }
        }
    }

    /** Fetches the user's rooms with [cookie], or [RoomsResult.Failed] on any error. */
    private suspend fun myRooms(cookie: String): RoomsResult =
        runCatching { hub().myRoomsResult(cookie) }.getOrDefault(RoomsResult.Failed)

    /**
     * Runs the whole join as sessionJob so endSession or an audio rebuild can cancel it part way.
     */
    private fun start(
        t: JoinTarget,
        name: String,
        savedToken: String,
    ) {
        target = t
        prefs.playerName = name
        _state.update { it.copy(connectionState = ConnectionState.CONNECTING, savedName = name, savedToken = savedToken, error = null) }

        sessionJob = viewModelScope.launch {
            try {
                // The mic always starts enabled on a fresh join.
                val join = openSession(t, name.trim(), true)
                val streams = withContext(deps.io) { fetchStreams(join) }
                val savedUrl = prefs.selectedRadioUrl

                // The service and notification controls are attached only after the room is
                // connected, so a failed join never leaves them behind.
                VoiceService.start(getApplication<Application>(), join.roomName)
                ActiveSession.attach(controls)

                // If the saved radio URL is not among the streams, indexOfFirst gives -1 and
                // coerceAtLeast turns it into 0, selecting the first stream.
                _state.update {
                    it.copy(
                        connectionState = ConnectionState.CONNECTED,
                        roomName = join.roomName,
                        micEnabled = true,
                        radioStreams = streams,
                        selectedStreamIndex = streams.indexOfFirst { s -> s.url == savedUrl }.coerceAtLeast(0),
                        participantVolumes = prefs.participantVolumes,
                    )
                }
                // Refreshes the roster a second time now that state says micEnabled is true, so
                // the local row's muted flag matches.
                room?.let { updateParticipants(it) }
                resumeRadioIfWanted()
            } catch (cancelled: CancellationException) {
                // A disconnect racing the open must tear down, not surface as an error
                throw cancelled
            } catch (e: Exception) {
                Log.w(TAG, "join failed: ${e::class.java.simpleName}")
                endSession(describeJoinFailure(e))
            }
        }
    }

    /** Joins through the hub, then builds and connects a LiveKit room for the current audio path. */
    private suspend fun openSession(
        t: JoinTarget,
        name: String,
        micEnabled: Boolean,
    ): JoinResult {
        // roomId is stored right after the hub join so a failure in the LiveKit steps below still
        // leaves the hub membership on endSession.
        val join = withContext(deps.io) { join(t, name) }
        roomId = join.roomId
        val s = _state.value
        // The call-audio choice is read from state at build time and recorded in roomCallAudio;
        // needsAudioRebuild later compares against this record.
        val callAudio = s.audioQuality.usesCallAudio(s.bluetoothEnabled)
        val newRoom = deps.createRoom(getApplication<Application>(), callAudio)
        room = newRoom
        roomCallAudio = callAudio
        // Event collection starts before connect so events raised while connecting are not missed.
        collectRoomEvents(newRoom)
        newRoom.connect(join.livekitUrl, join.livekitToken)
        newRoom.localParticipant.setMicrophoneEnabled(micEnabled)
        updateParticipants(newRoom)
        return join
    }

    /**
     * A token join needs only the token; a room join also sends the session cookie so the hub can
     * check the signed-in user.
     */
    private suspend fun join(target: JoinTarget, name: String): JoinResult =
        when (target) {
            is JoinTarget.Token -> hub().join(target.token, deviceId, name)
            is JoinTarget.RoomId -> hub().joinRoom(target.id, deviceId, name, deps.sessionCookie())
        }

    private suspend fun fetchStreams(join: JoinResult): List<RadioStream> =
        hub().fetchRadioStreams(join.roomId)

    fun disconnect() {
        endSession(null)
    }

    /**
     * Not a suspend function, so cancelling the job that called it (a failed join or the
     * Disconnected event collector) does not stop it part way.
     */
    private fun endSession(error: String?) {
        // Detached first so notification actions cannot reach a session that is being torn down.
        ActiveSession.detach(controls)
        sessionJob?.cancel()
        sessionJob = null
        closeRoom()
        radio.stop()
        VoiceService.stop(getApplication<Application>())
        if (roomId.isNotBlank()) {
            // Leaving is best effort: any exception from starting the leave is swallowed and
            // roomId is cleared regardless.
            runCatching { hub().leaveAsync(roomId, deviceId) }
            roomId = ""
        }
        // sheetRule is carried over because it follows the role rather than the session.
        _state.value = idleState(error, _state.value.sheetRule)
        audioDevices.refresh()
    }

    private fun closeRoom() {
        // The collector is cancelled before the room disconnects, so the room's own disconnect
        // event is not fed back into endSession.
        eventJob?.cancel()
        eventJob = null
        room?.let { r ->
            runCatching { r.disconnect() }
            runCatching { r.release() }
        }
        room = null
        roomCallAudio = null
    }

    /** Rebuild the room on the audio path the live one was not built for. */
    internal fun reconnectForAudioChange() {
        // Ignored unless fully connected; a session still opening is built with the current audio
        // path anyway.
        if (_state.value.connectionState != ConnectionState.CONNECTED) return
        sessionJob?.cancel()
        sessionJob =
            viewModelScope.launch {
                try {
                    stopRadio()
                    closeRoom()
                    // Falls back to a token join from prefs when no target was remembered, and
                    // keeps the current mic state across the rebuild.
                    openSession(target ?: JoinTarget.Token(prefs.token.trim()), prefs.playerName.trim(), _state.value.micEnabled)
                    audioDevices.refresh()
                    resumeRadioIfWanted()
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (e: Exception) {
                    Log.w(TAG, "audio switch failed: ${e::class.java.simpleName}")
                    endSession("Audio switch failed. ${describeJoinFailure(e)}")
                }
            }
    }

    /**
     * Cancels any collector of the previous room so only one room feeds state at a time.
     */
    private fun collectRoomEvents(room: Room) {
        eventJob?.cancel()
        eventJob = viewModelScope.launch { forwardRoomEvents(room) }
    }

    /**
     * Mirrors every event of [room] into the participant list and session state; only ends by
     * cancellation.
     */
    private suspend fun forwardRoomEvents(room: Room): Nothing =
        room.events.events.collect { event ->
            when (event) {
                // Apply the subscriber's stored gain as soon as its audio track arrives.
                is RoomEvent.TrackSubscribed -> {
                    (event.track as? RemoteAudioTrack)?.setVolume(trackVolume(event.participant))
                    updateParticipants(room)
                }
                is RoomEvent.ParticipantConnected,
                is RoomEvent.ParticipantDisconnected,
                is RoomEvent.ParticipantNameChanged,
                is RoomEvent.TrackUnsubscribed,
                is RoomEvent.TrackMuted,
                is RoomEvent.TrackUnmuted,
                is RoomEvent.ActiveSpeakersChanged -> updateParticipants(room)
                is RoomEvent.Reconnecting ->
                    _state.update { it.copy(reconnecting = true) }
                is RoomEvent.Reconnected ->
                    _state.update { it.copy(reconnecting = false) }
                is RoomEvent.Disconnected -> endSession(disconnectMessage(event.reason))
                else -> Unit
            }
        }

    /** Refresh the roster: mute state, speaking, levels, and whether the caller has arrived. */
    internal fun updateParticipants(room: Room) {
        // The local mute flag comes from state, remote ones from each participant's published mic.
        val micEnabled = _state.value.micEnabled
        val participants = buildList {
            add(room.localParticipant.toInfo(isLocal = true, isMuted = !micEnabled))
            room.remoteParticipants.values
                .filterNot { isBoardPage(it.metadata, it.name) }
                .forEach { add(it.toInfo(isLocal = false, isMuted = !it.isMicrophoneEnabled())) }
        }
        // For roomId "abcdef123456" the caller is "bot-abcdef12"; with no roomId callerPresent is
        // false.
        val bot = callerIdentity(roomId)
        val callerPresent = roomId.isNotEmpty() &&
            room.remoteParticipants.values.any { it.identity?.value == bot }
        _state.update { it.copy(participants = participants, callerPresent = callerPresent) }
    }

    private fun Participant.toInfo(
        isLocal: Boolean,
        isMuted: Boolean,
    ): ParticipantInfo {
        // A participant without an identity gets an empty id.
        val id = identity?.value ?: ""
        return ParticipantInfo(
            id,
            participantDisplayName(name, id, isLocal),
            isSpeaking,
            isMuted,
            audioLevel,
            isLocal,
        )
    }

    /**
     * The mutex serializes taps, so two quick toggles flip in turn, each reading the state the
     * previous one left; when the room call fails, state is left unchanged.
     */
    fun toggleMic() {
        viewModelScope.launch {
            micMutex.withLock {
                val r = room ?: return@withLock
                val enabled = !_state.value.micEnabled
                try {
                    r.localParticipant.setMicrophoneEnabled(enabled)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (e: Exception) {
                    Log.w(TAG, "mic toggle failed: ${e::class.java.simpleName}")
                    return@withLock
                }
                _state.update { it.copy(micEnabled = enabled) }
                updateParticipants(r)
            }
        }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    /**
     * Stores the opposite of the current state value and rereads routes; a rebuild follows only if
     * that changes the call-audio choice.
     */
    fun toggleBluetooth() {
        changeAudioSettings {
            prefs.bluetoothPreferred = !_state.value.bluetoothEnabled
            audioDevices.refresh()
        }
    }

    fun switchAudioQuality(quality: AudioQuality) {
        if (quality == _state.value.audioQuality) return
        changeAudioSettings {
            prefs.audioQuality = quality
            _state.update { it.copy(audioQuality = quality) }
        }
    }

    /** Applies [change] and rebuilds the room when it moves the session onto or off the call path. */
    private inline fun changeAudioSettings(change: () -> Unit) {
        // Inline, so change runs in place; comparing before and after skips a rebuild when, for
        // example, a quality change leaves the call-audio choice the same.
        val before = _state.value.let { it.audioQuality.usesCallAudio(it.bluetoothEnabled) }
        change()
        val after = _state.value.let { it.audioQuality.usesCallAudio(it.bluetoothEnabled) }
        if (before != after) {
            reconnectForAudioChange()
        }
    }

    /**
     * Identities without a stored volume use 1, so the gain is just the voice, caller or opponent
     * level.
     */
    internal fun trackVolume(participant: Participant): Double =
        gainFor(_state.value, participant.identity?.value, roomId).toDouble()

    private fun applyVolume(participants: Collection<Participant>) {
        participants.forEach { participant ->
            val gain = trackVolume(participant)
            participant.trackPublications.values.forEach {
                (it.track as? RemoteAudioTrack)?.setVolume(gain)
            }
        }
    }

    fun setVoiceVolume(volume: Float) {
        // Under the sheet rule the voice slider drives the opponent volume, matching what
        // voiceLevel reports.
        if (_state.value.sheetRule) {
            setSheetOpponentVolume(volume)
            return
        }
        _state.update { it.copy(voiceVolume = volume) }
        prefs.voiceVolume = volume
        room?.remoteParticipants?.values?.let(::applyVolume)
    }

    /** Step the voice volume by [direction] steps. */
    fun stepVoiceVolume(direction: Int) {
        // Steps from voiceLevel, so under the sheet rule the step starts from the opponent volume.
        setVoiceVolume(VolumeStep.step(voiceLevel(_state.value), direction))
    }

    /**
     * BOTH turns the sheet rule on; MATCH ends any session that is open or opening.
     */
    fun applyRole(role: Role) {
        prefs.role = role
        setSheetRule(role == Role.BOTH)
        if (
            role == Role.MATCH && _state.value.connectionState != ConnectionState.DISCONNECTED
        ) {
            disconnect()
        }
    }

    fun setSheetRule(on: Boolean) {
        _state.update { it.copy(sheetRule = on) }
        room?.remoteParticipants?.values?.let(::applyVolume)
    }

    fun setSheetOpponentVolume(volume: Float) {
        _state.update { it.copy(sheetOpponentVolume = volume) }
        prefs.sheetOpponentVolume = volume
        room?.remoteParticipants?.values?.let(::applyVolume)
    }

    fun setSheetCallerVolume(volume: Float) {
        _state.update { it.copy(sheetCallerVolume = volume) }
        prefs.sheetCallerVolume = volume
        room?.remoteParticipants?.values?.let(::applyVolume)
    }

    fun setParticipantVolume(
        identity: String,
        volume: Float,
    ) {
        _state.update { it.copy(participantVolumes = it.participantVolumes + (identity to volume)) }
        prefs.setParticipantVolume(identity, volume)
        // Only that participant's tracks are re-gained.
        room?.remoteParticipants?.values?.filter { it.identity?.value == identity }?.let(::applyVolume)
    }

    fun toggleRadio() {
        if (_state.value.radioPlaying) stopRadio() else startRadio()
        // Records the outcome, so a stream that fails to start leaves radioOn false.
        prefs.radioOn = _state.value.radioPlaying
    }

    private fun resumeRadioIfWanted() {
        val s = _state.value
        if (shouldResumeRadio(prefs.radioOn, s.radioPlaying, s.radioStreams)) {
            startRadio()
        }
    }

    fun selectRadioStream(index: Int) {
        val streams = _state.value.radioStreams
        // Out-of-range indexes, including any index when there are no streams, are ignored.
        if (index !in 0 until streams.size) return
        _state.update { it.copy(selectedStreamIndex = index) }
        prefs.selectedRadioUrl = streams[index].url
        // Restarts playback so the new stream takes over at once.
        if (_state.value.radioPlaying) {
            startRadio()
        }
    }

    fun setRadioVolume(volume: Float) {
        _state.update { it.copy(radioVolume = volume) }
        prefs.radioVolume = volume
        radio.setVolume(volume)
    }

    // Falls back to the first stream when the selected index no longer exists.
    private fun startRadio() {
        val s = _state.value
        // With no streams at all it returns without touching state.
        val stream = s.radioStreams.getOrNull(s.selectedStreamIndex) ?: s.radioStreams.firstOrNull() ?: return
        val playing = radio.play(stream.url, s.radioVolume)
        _state.update { it.copy(radioPlaying = playing, radioNowPlaying = "") }
    }

    private fun stopRadio() {
        radio.stop()
        _state.update { it.copy(radioPlaying = false, radioNowPlaying = "") }
    }

    /**
     * Asks deps for a client for the hub URL in prefs on every call, so a changed URL applies to
     * the next request.
     */
    private fun hub(): HubClient = deps.hub(prefs.hubUrl)

    /**
     * Ends the session before closing the radio and route monitor that endSession still uses.
     */
    override fun onCleared() {
        endSession(null)
        radio.close()
        audioDevices.close()
        super.onCleared()
    }

    /** Joining with a share token or opening a known room. */
    private sealed interface JoinTarget {
        data class Token(val token: String) : JoinTarget

        data class RoomId(val id: String) : JoinTarget
    }

    companion object {
        private const val TAG = "PrivaRix"
    }
}

/** How long the notification must hold still before it is rebuilt. */
const val NOTIFICATION_QUIET_MS = 250L

/** What the notification shows, or null while not connected. */
fun notificationContent(s: UiState): NotificationContent? =
    if (s.connectionState == ConnectionState.CONNECTED) {
        // Mic is shown as muted rather than enabled, and the level is the one voiceLevel reports.
        NotificationContent(!s.micEnabled, s.radioNowPlaying, VolumeStep.percent(voiceLevel(s)))
    } else {
        null
    }

/**
 * The first distinctUntilChanged keeps unrelated state changes from restarting the quiet timer;
 * the second drops a burst that settles back on the last value sent.
 */
@OptIn(FlowPreview::class)
fun notificationUpdates(states: Flow<UiState>): Flow<NotificationContent?> =
    states.map(::notificationContent)
        .distinctUntilChanged()
        .debounce(NOTIFICATION_QUIET_MS)
        .distinctUntilChanged()

/**
 * take(8) keeps the whole id when it is shorter than 8 characters.
 */
fun callerIdentity(roomId: String): String = "bot-" + roomId.take(8)

/**
 * Gain for one participant: its own volume scaled by the voice volume, or under the sheet
 * rule by the caller volume for the room's caller and the opponent volume for anyone else.
 */
fun gainFor(s: UiState, identity: String?, roomId: String): Float {
    val each = s.participantVolumes[identity] ?: 1f
    return if (s.sheetRule) {
        val isBot = identity != null && roomId.isNotEmpty() && identity == callerIdentity(roomId)
        (if (isBot) s.sheetCallerVolume else s.sheetOpponentVolume) * each
    } else {
        s.voiceVolume * each
    }
}

/** True when the connected room's call-audio mode no longer matches the chosen audio quality. */
fun needsAudioRebuild(roomCallAudio: Boolean?, s: UiState): Boolean =
    roomCallAudio != null &&
        s.connectionState == ConnectionState.CONNECTED &&
        roomCallAudio != s.audioQuality.usesCallAudio(s.bluetoothEnabled)

/**
 * Resumes only when the preference is on, nothing plays yet and there is a stream to play.
 */
fun shouldResumeRadio(radioOn: Boolean, playing: Boolean, streams: List<RadioStream>): Boolean =
    radioOn && !playing && streams.isNotEmpty()

/**
 * The level the voice slider, stepping and notification share.
 */
fun voiceLevel(s: UiState): Float =
    if (s.sheetRule) s.sheetOpponentVolume else s.voiceVolume
