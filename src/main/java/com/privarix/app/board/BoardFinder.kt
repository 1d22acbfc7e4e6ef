package com.privarix.app.board

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.Inet4Address
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Finds boards on the LAN. IPs come from NSD discovery plus, only when a
 * prefix is given, a 254-address sweep. Every IP is then verified with
 * `hello`, and boards are de-duplicated by rig id. When no board answered,
 * the IPs without a board are probed with `switchAnswers` and those that
 * answer are kept as offline candidates.
 */
class BoardFinder(
    private val probe: LanProbe,
    private val nsd: () -> List<String>,
    private val parallel: Int = 32,
) {
    fun find(prefix: String?): FindResult = runBlocking(Dispatchers.IO) {
        // Blocks the calling thread until every probe finishes.
        val ips = linkedSetOf<String>()
        ips += nsd()
        if (prefix != null) {
            (1..254).forEach { ips += "$prefix.$it" }
        }
        // Caps concurrent probes in both phases at parallel, which must be at least 1.
        val gate = Semaphore(parallel)
        val hellos = ips.map { ip ->
            async { gate.withPermit { ip to probe.hello(ip) } }
        }.awaitAll()
        // For a repeated rig id, the board from the earliest IP is kept.
        val boards = hellos.mapNotNull { it.second }.distinctBy { it.rigId }
        val missing = ips.filter { ip -> hellos.none { it.first == ip && it.second != null } }
        // Only hunt for offline boards when nothing answered at all.
        val offline = if (boards.isNotEmpty()) {
            emptyList()
        } else {
            missing.map { ip ->
                async { gate.withPermit { if (probe.switchAnswers(ip)) ip else null } }
            }.awaitAll().filterNotNull()
        }
        FindResult(boards, offline)
    }
}

/**
 * Which local network the phone should sweep, or null if it isn't on one. A network counts as LAN
 * when it is Wi-Fi or Ethernet and not a VPN.
 */
fun <N> pickLanNetwork(active: N?, all: List<N>, transportsOf: (N) -> Set<Int>): N? {
    // Without an active network there is nothing to sweep, even if other networks exist.
    if (active == null) return null
    fun isLan(n: N): Boolean {
        val t = transportsOf(n)
        return (NetworkCapabilities.TRANSPORT_WIFI in t || NetworkCapabilities.TRANSPORT_ETHERNET in t) &&
            NetworkCapabilities.TRANSPORT_VPN !in t
    }
    if (isLan(active)) return active
    // A VPN over Wi-Fi/Ethernet is active: fall back to another network that is a plain LAN.
    val t = transportsOf(active)
    // Only a VPN riding on Wi-Fi or Ethernet falls back; an active cellular network yields null
    // even when Wi-Fi is also up.
    if (NetworkCapabilities.TRANSPORT_VPN in t && isLocal(t)) {
        // Takes the first other plain LAN in list order.
        return all.firstOrNull { it != active && isLan(it) }
    }
    return null // no LAN at all
}

private fun isLocal(t: Set<Int>) =
    NetworkCapabilities.TRANSPORT_WIFI in t || NetworkCapabilities.TRANSPORT_ETHERNET in t

/** Transports checked when classifying a network. */
private val KNOWN_TRANSPORTS = listOf(
    NetworkCapabilities.TRANSPORT_CELLULAR,
    NetworkCapabilities.TRANSPORT_WIFI,
    NetworkCapabilities.TRANSPORT_BLUETOOTH,
    NetworkCapabilities.TRANSPORT_ETHERNET,
    NetworkCapabilities.TRANSPORT_VPN,
)

/** The three-octet prefix ("192.168.178") of the LAN to sweep, or null if not on a usable one. */
fun localPrefix(context: Context): String? {
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
    val lan = pickLanNetwork(cm.activeNetwork, cm.allNetworks.toList()) { n ->
        val caps = cm.getNetworkCapabilities(n) ?: return@pickLanNetwork emptySet<Int>()
        KNOWN_TRANSPORTS.filter { caps.hasTransport(it) }.toSet()
    } ?: return null
    // Takes the first non-loopback IPv4 address; an IPv6-only link yields null.
    val addr = cm.getLinkProperties(lan)?.linkAddresses
        ?.map { it.address }?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
        ?: return null
    val ip = addr.hostAddress ?: return null
    // Drops the last octet, so a.b.c.d becomes a.b.c.
    return ip.substringBeforeLast('.')
}

/** Fallback discovery: resolve `_opendarts._tcp` via NSD for up to [timeoutMs], once. */
fun nsdAddresses(context: Context, timeoutMs: Long = 2500): List<String> {
    val nsd = context.getSystemService(NsdManager::class.java) ?: return emptyList()
    // Resolve callbacks add from NSD threads while this thread later copies the list.
    val found = Collections.synchronizedList(mutableListOf<String>())
    val latch = CountDownLatch(1)
    val listener = object : NsdManager.DiscoveryListener {
        override fun onServiceFound(info: NsdServiceInfo) {
            runCatching {
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(i: NsdServiceInfo, e: Int) {}
                    override fun onServiceResolved(i: NsdServiceInfo) {
                        i.host?.hostAddress?.let { found.add(it) }
                    }
                })
            }
        }
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) { latch.countDown() }
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        override fun onDiscoveryStarted(serviceType: String) {}
        override fun onDiscoveryStopped(serviceType: String) {}
        override fun onServiceLost(info: NsdServiceInfo) {}
    }
    runCatching { nsd.discoverServices("_opendarts._tcp", NsdManager.PROTOCOL_DNS_SD, listener) }
        .onFailure { return emptyList() }
    // Only a failed start counts the latch down, so a working discovery always waits the full
    // timeout.
    latch.await(timeoutMs, TimeUnit.MILLISECONDS)
    runCatching { nsd.stopServiceDiscovery(listener) }
    return found.toList()
}
