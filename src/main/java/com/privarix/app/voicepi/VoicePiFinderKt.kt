@file:JvmName("VoicePiFinderKt")

package com.privarix.app.voicepi

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Real NSD browse for `_privarix-voice._tcp`, bounded to [timeoutMs]. */
@Suppress("DEPRECATION")
fun nsdVoiceAddresses(context: Context, timeoutMs: Long = 2500L): List<String> {
    val nsd = context.getSystemService(NsdManager::class.java) ?: return emptyList()
    // Listener callbacks run on other threads, hence the synchronized list.
    val found = Collections.synchronizedList(mutableListOf<String>())
    // Only a failed start counts this down, so a normal browse blocks the calling thread for the
    // full timeoutMs.
    val done = CountDownLatch(1)
    val listener = object : NsdManager.DiscoveryListener {
        override fun onStartDiscoveryFailed(t: String, code: Int) { done.countDown() }
        override fun onStopDiscoveryFailed(t: String, code: Int) {}
        override fun onDiscoveryStarted(t: String) {}
        override fun onDiscoveryStopped(t: String) {}
        override fun onServiceLost(info: NsdServiceInfo) {}
        override fun onServiceFound(info: NsdServiceInfo) {
            runCatching {
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(i: NsdServiceInfo, code: Int) {}
                    @Suppress("DEPRECATION")
                    override fun onServiceResolved(i: NsdServiceInfo) {
                        i.host?.hostAddress?.let(found::add)
                    }
                })
            }
        }
    }
    // If discovery cannot start, return at once instead of waiting out the timeout.
    runCatching { nsd.discoverServices(VoicePiFinder.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener) }
        .getOrElse { return emptyList() }
    done.await(timeoutMs, TimeUnit.MILLISECONDS)
    runCatching { nsd.stopServiceDiscovery(listener) }
    // Addresses resolved after this snapshot are not returned.
    return found.toList()
}
