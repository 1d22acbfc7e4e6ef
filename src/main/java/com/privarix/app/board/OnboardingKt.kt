@file:JvmName("OnboardingKt")

package com.privarix.app.board

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

internal val json = "application/json".toMediaType()

/**
 * Shared LAN client, more patient than the probe's 600 ms connect and 1.5 s read.
 */
internal val lanClient = OkHttpClient.Builder()
    .connectTimeout(2, TimeUnit.SECONDS)
    .readTimeout(10, TimeUnit.SECONDS)
    .build()
