package com.privarix.app.voicepi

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
