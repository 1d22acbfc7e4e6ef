package com.privarix.app.voicepi

import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

// HTTP client for one board's voice page.
const val OLDER_PAGE_NAME = "Board voice page"

class VoicePiApi(
	private val client: OkHttpClient = controlClient,
	val base: HttpUrl,
) : VoicePiControl {

	/**
	 * Asks the address what it is.
	 *
	 * Returns null rather than throwing when the address does not answer as a
	 * board's voice page.
	 */
	override fun version(): VoicePi? = runCatching {
		val url = url("api", "version").newBuilder()
			.addQueryParameter("probe", "1")
			.build()
		// Any failure here becomes null through runCatching. This includes a timeout, a refused
		// connection or a body that is not JSON.
		client.newCall(Request.Builder().url(url).build()).execute().use { response ->
			if (!response.isSuccessful) return@use null
			val body = JSONObject(response.body?.string().orEmpty())

			// A page without the service block that answers local_version is the older page.
			if (!body.has("service") && body.opt("local_version") is String) return@use olderPage()

			// Anything else answering on the port, even with valid JSON, is not taken for a board.
			if (body.optString("service") != "dart-room-ui") return@use null
			VoicePi(
				address = base.host,
				name = body.text("name") ?: base.host,

				// An api number that cannot be read counts as 0.
				api = (body.opt("api") as? Number)?.toInt() ?: 0,
				deviceId = body.text("device_id"),
			)
		}
	}.getOrNull()

	private fun olderPage(): VoicePi = VoicePi(
		address = base.host,
		name = OLDER_PAGE_NAME,
		api = 0,
	)

	override fun status(): VoicePiStatus = get("status").let { body ->
		VoicePiStatus(
			roomId = body.text("room_id"),
			roomName = body.text("room_name"),
			voiceOn = body.optBoolean("voice_on", false),
			autoOffMinutes = (body.opt("auto_off_minutes") as? Number)?.toInt(),
			offInS = (body.opt("off_in_s") as? Number)?.toLong(),
			reason = body.text("reason"),
			autoOffBlind = body.optBoolean("auto_off_blind", false),
			playerName = body.text("player_name"),
		)
	}

	/**
	 * Return the room name the board reports.
	 */
	override fun join(token: String, name: String): String? {
		val body = JSONObject().put("token", token).put("name", name)
		return try {
			post(body, "join").text("room")

			// Scrub the token out of the error message before it is passed on.
		} catch (e: VoicePiException) {
			// The status code is kept and only the message changes. The token is matched trimmed
			// and ignoring case. A blank token leaves the message as it is.
			throw VoicePiException(e.code, e.message.orEmpty().scrub(token))
		}
	}

	override fun connect() {
		post(JSONObject(), "connect")
	}

	override fun disconnect() {
		post(JSONObject(), "disconnect")
	}

	override fun setAutoOff(minutes: Int) {
		// This is checked before any request. For example, 45 throws IllegalArgumentException and
		// the board never sees it.
		require(minutes in AUTO_OFF_CHOICES) { "auto-off is one of $AUTO_OFF_CHOICES" }
		post(JSONObject().put("minutes", minutes), "api", "voice", "auto-off")
	}

	private fun get(vararg path: String): JSONObject =
		client.newCall(Request.Builder().url(url(*path)).build()).execute().use { response ->
			parse(response.code, response.body?.string().orEmpty())
		}

	private fun post(body: JSONObject, vararg path: String): JSONObject {
		val request = Request.Builder()
			.url(url(*path))
			.post(body.toString().toRequestBody(jsonType))
			.build()
		return client.newCall(request).execute().use { response ->
			parse(response.code, response.body?.string().orEmpty())
		}
	}

	/**
	 * Turns a reply into its JSON body, or throws [VoicePiException] for a non-2xx
	 * status or a body that is not JSON.
	 */
	private fun parse(code: Int, text: String): JSONObject {
		val body = try {
			JSONObject(text)
		} catch (e: JSONException) {
			null
		}
		// The status is checked before the body. So an error reply that is not JSON reports "HTTP
		// 503" rather than "sent no JSON".
		if (code !in 200..299) {
			// Take the message from the JSON body when there is one; otherwise fall
			// back to "HTTP $code".
			val message = body?.let { it.text("message") ?: it.text("error") } ?: "HTTP $code"
			throw VoicePiException(code, message)
		}
		if (body == null) throw VoicePiException(code, "The board's voice page sent no JSON")
		return body
	}

	private fun url(vararg path: String): HttpUrl {
		val builder = base.newBuilder()
		// Each segment is percent-encoded and appended. So ("api", "voice", "auto-off") gives
		// /api/voice/auto-off under base.
		path.forEach(builder::addPathSegment)
		return builder.build()
	}

	companion object {
		val AUTO_OFF_CHOICES = listOf(15, 30, 60, 120, 240)
		private val jsonType = "application/json; charset=utf-8".toMediaType()

		/** The port the voice page listens on. */
		const val PORT = 8080

		/** The client used for control calls. */
		val controlClient: OkHttpClient by lazy {
			OkHttpClient.Builder()
				.connectTimeout(3, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.build()
		}

		/**
		 * A client with short timeouts, for probing addresses that may not answer.
		 */
		val probeClient: OkHttpClient by lazy {
			// Connect and read together allow up to about 3.1 s for each address.
			OkHttpClient.Builder()
				.connectTimeout(600, TimeUnit.MILLISECONDS)
				.readTimeout(2500, TimeUnit.MILLISECONDS)
				.build()
		}

		fun forAddress(address: String, client: OkHttpClient = controlClient) = VoicePiApi(
			client = client,
			base = HttpUrl.Builder().scheme("http").host(address).port(PORT).build(),
		)

		/**
		 * Missing keys, JSON null and blank or whitespace-only values all give null. A number such
		 * as 5 comes back as "5".
		 */
		internal fun JSONObject.text(key: String): String? =
			if (!has(key) || isNull(key)) null else optString(key).takeIf(String::isNotBlank)

		internal fun String.scrub(token: String): String =
			if (token.isBlank()) this else replace(token.trim(), "…", ignoreCase = true)
	}
}
