package com.privarix.app.voicepi

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Finds Voice Pis without making the user type an IP: the addresses reported
 * by [nsd], plus, when a prefix is given, a 1..254 HTTP probe sweep of that
 * subnet, with at most [parallel] probes in flight at once.
 */
class VoicePiFinder(
    private val probe: (String) -> VoicePi?,
    private val nsd: () -> List<String>,
    private val parallel: Int = 32,
) {
    /**
     * Probes every NSD address and, with [prefix] set, every `prefix.1`..`prefix.254`.
     * Failed probes are dropped; results are deduped by device id, else by address.
     */
    suspend fun find(prefix: String?): List<VoicePi> = coroutineScope {
        // Insertion order keeps NSD addresses first, and the set stops an address that NSD also
        // reported from being probed twice.
        val ips = linkedSetOf<String>()
        // A failing NSD lookup only loses its own addresses; the subnet sweep still runs.
        ips += runCatching { nsd() }.getOrDefault(emptyList())
        if (prefix != null) {
            (1..254).forEach { ips.add("$prefix.$it") }
        }
        // Semaphore rejects a parallel value below 1.
        val gate = Semaphore(parallel)
        ips.map { ip ->
            async { gate.withPermit { runCatching { probe(ip) }.getOrNull() } }
        }.awaitAll()
            .filterNotNull()
            .distinctBy { pi -> pi.deviceId?.let { id -> "id:$id" } ?: "address:${pi.address}" }
    }

    companion object {
        const val SERVICE_TYPE = "_privarix-voice._tcp"

        /** Probes [address] over HTTP via GET /version. */
        fun httpProbe(address: String): VoicePi? =
            VoicePiApi.forAddress(address, VoicePiApi.probeClient).version()
    }
}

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
