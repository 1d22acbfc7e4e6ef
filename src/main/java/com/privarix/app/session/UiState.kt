package com.privarix.app.session

import com.privarix.app.audio.AudioQuality
import com.privarix.app.network.MyRoom
import com.privarix.app.network.RadioStream

/**
 * Everything the room screen renders — connection/voice state plus the local audio
 * controls. [bluetoothEnabled] is the preference; [bluetoothAvailable] is
 * whether a headset is available. [myRooms] is the roster for the rooms list.
 */
data class UiState(
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
    val reconnecting: Boolean = false,
    val savedName: String = "",
    val savedToken: String = "",
    val myRooms: List<MyRoom> = emptyList(),
    val signedIn: Boolean = false,
    val roomsState: RoomsState = RoomsState.SIGNED_OUT,
    val savedRoomId: String = "",
    val savedRoomName: String = "",
    val roomName: String = "",
    val micEnabled: Boolean = true,
    val participants: List<ParticipantInfo> = emptyList(),
    val error: String? = null,
    val bluetoothEnabled: Boolean = false,
    val bluetoothAvailable: Boolean = false,
    val audioQuality: AudioQuality = AudioQuality.HIGH_QUALITY,
    val activeOutput: String = "Speaker",
    val activeInput: String = "Built-in Mic",
    val radioStreams: List<RadioStream> = emptyList(),
    val selectedStreamIndex: Int = 0,
    val radioPlaying: Boolean = false,
    val radioNowPlaying: String = "",
    val radioVolume: Float = 0.3f,
    /** Global voice volume for remote participants. */
    val voiceVolume: Float = 1.5f,
    /** identity → volume. */
    val participantVolumes: Map<String, Float> = emptyMap(),

    /** Whether the settings sheet is in its rule phase. */
    val sheetRule: Boolean = false,
    /** The opponent's volume inside that sheet. */
    val sheetOpponentVolume: Float = 1.5f,
    /** The caller's volume inside that sheet. */
    val sheetCallerVolume: Float = 1f,

    /** True when the caller is present in the room. */
    val callerPresent: Boolean = false,
)
