package com.privarix.app.network

/**
 * `code` is the HTTP status; `error` is the hub's error code from its JSON body,
 * null when absent. `maxDevices` is null unless set by the caller.
 */
class HubApiException(val code: Int, val error: String?, val maxDevices: Int? = null) :
    Exception("HTTP $code${error?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ""}")
