/*
 * Implements BoardHub by POSTing an empty JSON object to hub paths, sending the WebView cookie
 * stored for base and base as Origin. pairCode and confirm both go through post, which returns the
 * parsed reply or throws HubApiException on a non-2xx status.
 */
package com.privarix.app.board

import android.webkit.CookieManager
import com.privarix.app.network.HubApiException
import java.net.URLEncoder
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * `BoardHub` that calls the hub with the WebView's session cookie.
 */
class SessionBoardHub(private val base: String = "https://hub.example") : BoardHub {
    override fun pairCode(): String = post("/api/boards/pair-codes").getString("code")

    override fun confirm(rigId: String) {
        // Encoding keeps a rigId containing slashes within one path segment.
        post("/api/boards/${URLEncoder.encode(rigId, "UTF-8")}/confirm")
    }

    private fun post(path: String): JSONObject {
        val cookie = CookieManager.getInstance().getCookie(base).orEmpty()
        val req = Request.Builder().url("$base$path")
            .header("Cookie", cookie).header("Origin", base)
            .post("{}".toRequestBody(json)).build()
        lanClient.newCall(req).execute().use { resp ->
            // An unreadable body is treated as an empty JSON object.
            val body = runCatching { JSONObject(resp.body?.string().orEmpty()) }
                .getOrElse { JSONObject() }
            if (!resp.isSuccessful) {
                // A blank or missing error field becomes null.
                throw HubApiException(resp.code, body.optString("error").takeIf { it.isNotBlank() })
            }
            return body
        }
    }

    companion object {
        /**
         * Any CookieManager failure yields false rather than throwing.
         */
        fun hasSession(base: String = "https://hub.example"): Boolean = runCatching {
            CookieManager.getInstance().getCookie(base).orEmpty().contains("dr_session=")
        }.getOrDefault(false)
    }
}
