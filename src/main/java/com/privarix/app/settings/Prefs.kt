package com.privarix.app.settings

import android.content.Context
import android.content.SharedPreferences
import com.privarix.app.audio.AudioQuality
import com.privarix.app.web.Role
import com.privarix.app.web.UrlPolicy
import org.json.JSONException
import org.json.JSONObject

/** Small persistent settings store (SharedPreferences). */
class Prefs(private val prefs: SharedPreferences) {

    /**
     * Opens the private "dart_room" file, so every instance built from a Context reads and writes
     * the same store.
     */
    constructor(context: Context) : this(
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE),
    )

    /** The stored player token, or "" for none. */
    var token: String
        get() = prefs.getString(KEY_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    /** The last room the app was on, or "" for none. */
    var lastRoomId: String
        get() = prefs.getString(KEY_LAST_ROOM, "") ?: ""
        set(value) = prefs.edit().putString(KEY_LAST_ROOM, value).apply()

    /** The last room's name, or "" for none. */
    var lastRoomName: String
        get() = prefs.getString(KEY_LAST_ROOM_NAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_LAST_ROOM_NAME, value).apply()

    /** The player's name, or "" for none. */
    var playerName: String
        get() = prefs.getString(KEY_NAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_NAME, value).apply()

    /** Hub URL, defaulting to the live site. */
    var hubUrl: String
        get() = prefs.getString(KEY_HUB_URL, DEFAULT_HUB_URL) ?: DEFAULT_HUB_URL
        set(value) = prefs.edit().putString(KEY_HUB_URL, value).apply()

    /** Radio volume; defaults to [DEFAULT_RADIO_VOLUME]. */
    var radioVolume: Float
        get() = prefs.getFloat(KEY_RADIO_VOLUME, DEFAULT_RADIO_VOLUME)
        set(value) = prefs.edit().putFloat(KEY_RADIO_VOLUME, value).apply()

    /** Voice volume; defaults to [DEFAULT_VOICE_VOLUME]. */
    var voiceVolume: Float
        get() = prefs.getFloat(KEY_VOICE_VOLUME, DEFAULT_VOICE_VOLUME)
        set(value) = prefs.edit().putFloat(KEY_VOICE_VOLUME, value).apply()

    /** The user-chosen radio stream URL, or "" for none. */
    var selectedRadioUrl: String
        get() = prefs.getString(KEY_SELECTED_RADIO_URL, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SELECTED_RADIO_URL, value).apply()

    /** Whether Bluetooth output is preferred. */
    var bluetoothPreferred: Boolean
        get() = prefs.getBoolean(KEY_BLUETOOTH_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_BLUETOOTH_ENABLED, value).apply()

    /** Audio quality setting, stored by enum name. */
    var audioQuality: AudioQuality
        get() = AudioQuality.fromName(prefs.getString(KEY_AUDIO_QUALITY, null))
        set(value) = prefs.edit().putString(KEY_AUDIO_QUALITY, value.name).apply()

    /** The radio on/off intent. */
    var radioOn: Boolean
        get() = prefs.getBoolean(KEY_RADIO_ON, false)
        set(value) = prefs.edit().putBoolean(KEY_RADIO_ON, value).apply()

    /** The role this device last used, or null if none is stored or the stored name is unknown. */
    var role: Role?
        get() = prefs.getString(KEY_ROLE, null)?.let { saved ->
            Role.values().firstOrNull { it.name == saved }
        }
        set(value) = prefs.edit().putString(KEY_ROLE, value?.name).apply()

    /**
     * The page to reopen on. Only pages accepted by [UrlPolicy.returnPage] are stored; anything
     * else leaves the previous value untouched.
     */
    var returnUrl: String?
        get() = prefs.getString(KEY_RETURN_URL, null)
        set(value) {
            // The stored text is what returnPage gives back, which need not equal the value passed
            // in.
            val page = value?.let { UrlPolicy.returnPage(it) }
            // A null or rejected value writes nothing, so this setter can never clear the stored
            // page.
            if (page != null) prefs.edit().putString(KEY_RETURN_URL, page).apply()
        }

    /** Opponent playback level; defaults to [DEFAULT_VOICE_VOLUME]. */
    var sheetOpponentVolume: Float
        get() = prefs.getFloat(KEY_SHEET_OPPONENT, DEFAULT_VOICE_VOLUME)
        set(value) = prefs.edit().putFloat(KEY_SHEET_OPPONENT, value).apply()

    /** Caller playback level; defaults to 1.0. */
    var sheetCallerVolume: Float
        get() = prefs.getFloat(KEY_SHEET_CALLER, 1f)
        set(value) = prefs.edit().putFloat(KEY_SHEET_CALLER, value).apply()

    /** The selected Voice Pi's device id, or "" for none. */
    var voicePiDeviceId: String
        get() = prefs.getString(KEY_VOICE_PI_DEVICE_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_VOICE_PI_DEVICE_ID, value).apply()

    /** The address the Voice Pi was last reached at, or "" for none. */
    var voicePiAddress: String
        get() = prefs.getString(KEY_VOICE_PI_ADDRESS, "") ?: ""
        set(value) = prefs.edit().putString(KEY_VOICE_PI_ADDRESS, value).apply()

    /**
     * Per-participant voice volume, keyed by identity and stored as JSON. Unreadable data and
     * non-numeric entries are skipped.
     */
    val participantVolumes: Map<String, Float>
        get() {
            val json = try {
                // A missing key returns an empty map straight from the getter, without parsing.
                val raw = prefs.getString(KEY_PARTICIPANT_VOLUMES, null) ?: return emptyMap()
                JSONObject(raw)
            } catch (e: JSONException) {
                // Corrupt JSON reads as empty, and the next setParticipantVolume then replaces it
                // with a map holding only the new entry.
                return emptyMap()
            }
            return json.keys().asSequence().mapNotNull { identity ->
                val volume = json.optDouble(identity)
                if (volume.isNaN()) null else identity to volume.toFloat()
            }.toMap()
        }

    /** Every change writes the whole map back. */
    fun setParticipantVolume(identity: String, volume: Float) {
        // Starts from the readable entries only, so anything skipped on read is gone after this
        // write.
        val all = participantVolumes.toMutableMap()
        // An identity already present is overwritten, never duplicated.
        all[identity] = volume
        val json = JSONObject()
        // org.json rejects NaN and infinite numbers, so such a volume makes this put throw
        // JSONException before anything is saved.
        all.forEach { (k, v) -> json.put(k, v) }
        // apply() writes to disk in the background, but the in-memory store changes at once, so
        // the getter sees the new map immediately.
        prefs.edit().putString(KEY_PARTICIPANT_VOLUMES, json.toString()).apply()
    }

    companion object {
        private const val FILE_NAME = "dart_room"
        /**
         * These key strings name data already on devices. Renaming one makes its stored value
         * unreachable and the getter falls back to its default.
         */
        private const val KEY_TOKEN = "token"
        private const val KEY_PARTICIPANT_VOLUMES = "participant_volumes"
        private const val KEY_LAST_ROOM = "last_room_id"
        private const val KEY_LAST_ROOM_NAME = "last_room_name"
        private const val KEY_NAME = "player_name"
        private const val KEY_HUB_URL = "hub_url"
        private const val KEY_RADIO_VOLUME = "radio_volume"
        private const val KEY_VOICE_VOLUME = "voice_volume"
        private const val KEY_SELECTED_RADIO_URL = "selected_radio_url"
        private const val KEY_BLUETOOTH_ENABLED = "bluetooth_enabled"
        private const val KEY_AUDIO_QUALITY = "audio_quality"
        private const val KEY_RADIO_ON = "radio_on"
        private const val KEY_ROLE = "device_role"
        private const val KEY_RETURN_URL = "return_url"
        private const val KEY_SHEET_OPPONENT = "sheet_opponent_volume"
        private const val KEY_SHEET_CALLER = "sheet_caller_volume"
        private const val KEY_VOICE_PI_DEVICE_ID = "voice_pi_device_id"
        private const val KEY_VOICE_PI_ADDRESS = "voice_pi_address"
        private const val DEFAULT_HUB_URL = "https://dart-room.com"
        /**
         * Public and also used as the default for sheetOpponentVolume, so changing it shifts both
         * levels for users with nothing stored.
         */
        const val DEFAULT_VOICE_VOLUME = 1.5f

        const val DEFAULT_RADIO_VOLUME = 0.3f
    }
}
