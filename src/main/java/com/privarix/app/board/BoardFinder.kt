package com.privarix.app.board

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
