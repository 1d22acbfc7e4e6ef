/*
 * Queries one device over plain HTTP on two ports: hello reads a JSON greeting from the control
 * port and turns it into a BoardHello, and switchAnswers only checks for a successful reply from
 * the switch port. Both run inside runCatching, so timeouts, refused connections and malformed
 * JSON come back as null or false rather than exceptions.
 */
package com.privarix.app.board

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Live probe of one device at a known address. */
class HttpLanProbe(
    private val controlPort: Int = 8788,
    private val switchPort: Int = 8090,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(600, TimeUnit.MILLISECONDS)
        .readTimeout(1500, TimeUnit.MILLISECONDS)
        .build(),
) : LanProbe {

    override fun hello(ip: String): BoardHello? = runCatching {
        client.newCall(Request.Builder().url("http://${host(ip)}:$controlPort/api/control/v1/hello").build())
            .execute().use { r ->
                if (!r.isSuccessful) return@use null
                val j = JSONObject(r.body?.string().orEmpty())
                // The greeting is rejected when api is missing or below 1, or when rig_id is
                // blank; a blank board_name falls back to the rig id.
                if (j.optInt("api", 0) < 1) return@use null
                val rigId = j.optString("rig_id")
                if (rigId.isBlank()) return@use null
                BoardHello(
                    ip = ip,
                    boardName = j.optString("board_name").ifBlank { rigId },
                    rigId = rigId,
                    linked = j.optBoolean("linked", false),
                    controllerName = j.optString("controller_name").takeIf {
                        // The isNull check catches a JSON null, which optString would return as
                        // the text "null".
                        !j.isNull("controller_name") && it.isNotBlank()
                    },
                )
            }
    }.getOrNull()

    override fun switchAnswers(ip: String): Boolean = runCatching {
        client.newCall(Request.Builder().url("http://${host(ip)}:$switchPort/api/mode").build())
            .execute().use { it.isSuccessful }
    }.getOrDefault(false)

    // IPv6 literals need brackets in a URL.
    private fun host(ip: String) = if (ip.contains(':')) "[$ip]" else ip
}
