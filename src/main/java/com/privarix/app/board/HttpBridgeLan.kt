/*
 * Talks to a board's bridge over HTTP: GET /bridge/hello probes for onboarding, POST
 * /bridge/onboard sends the code, and GET on the same path reads the state. Probe and status turn
 * every failure into a fixed answer, while onboard throws on network errors and on HTTP errors
 * other than 409.
 */
package com.privarix.app.board

import java.io.IOException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Real [BridgeLan] over plain HTTP on :[port]. */
class HttpBridgeLan(private val port: Int = 8788) : BridgeLan {
    private fun url(ip: String, path: String) = "http://${if (ip.contains(':')) "[$ip]" else ip}:$port$path"

    override fun hasBridge(ip: String): Boolean = runCatching {
        lanClient.newCall(Request.Builder().url(url(ip, "/bridge/hello")).build()).execute().use { r ->
            r.isSuccessful && JSONObject(r.body?.string().orEmpty()).optBoolean("onboard", false)
        }
    }.getOrDefault(false)

    @Throws(IOException::class)
    override fun onboard(ip: String, code: String): String {
        val req = Request.Builder().url(url(ip, "/bridge/onboard"))
            .post(JSONObject().put("code", code).toString().toRequestBody(json)).build()
        return lanClient.newCall(req).execute().use { r ->
            val j = runCatching { JSONObject(r.body?.string().orEmpty()) }.getOrDefault(JSONObject())
            // A 409 maps to "error" before the success check, so it never throws.
            if (r.code == 409) return "error"
            if (!r.isSuccessful) throw IOException("bridge ${r.code}")
            j.optString("state", "error")
        }
    }

    /**
     * The status code is not checked, so any unparseable body, or one lacking state, yields
     * "claimed".
     */
    override fun status(ip: String): String = runCatching {
        lanClient.newCall(Request.Builder().url(url(ip, "/bridge/onboard")).build()).execute().use { r ->
            JSONObject(r.body?.string().orEmpty()).optString("state", "claimed")
        }
    }.getOrDefault("claimed")
}
