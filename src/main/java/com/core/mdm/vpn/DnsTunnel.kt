package com.core.mdm.vpn

import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import android.util.Log

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * Reads queries from the tunnel interface and answers them — from the blocklist, or from upstream.
 *
 * ## Forwarding
 *
 * Queries that aren't blocked are re-sent from a socket that [VpnService.protect] exempted:
 * without that, the socket would loop straight back into our own tun.
 *
 * ## Two upstream resolvers, not one
 *
 * We ask the user's resolver first; only if it doesn't answer at all do we move to the
 * network's own DNS. If that's down too the client gets SERVFAIL and asks again. We never
 * fabricate an answer — SERVFAIL tells the truth, NXDOMAIN would tell it a name doesn't exist.
 *
 * At most [MAX_IN_FLIGHT] queries are forwarded concurrently (see [inFlight]).
 *
 * @param upstream Current upstream resolver name. A lambda rather than a value so it can
 *                 change without tearing the tunnel down.
 * @param networkDns Fallback resolvers, as (Network, server) pairs.
 * @param mtu      Tun MTU — upstream answers must fit in one packet.
 */
class DnsTunnel(
    private val service: VpnService,
    private val tun: ParcelFileDescriptor,
    private val filter: DnsFilter,
    private val upstream: () -> String,
    private val networkDns: () -> List<Pair<Network, InetAddress>>,
    private val mtu: Int,
) {
    /**
     * SupervisorJob keeps one failed lookup from cancelling the read loop or the other lookups.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Each permit is taken by the read loop before a launch and returned in that launch's finally
     * block, so a failed lookup never leaks a permit.
     */
    internal val inFlight = Semaphore(MAX_IN_FLIGHT)

    /**
     * [SystemClock.elapsedRealtime] before which [forward] skips the user's upstream.
     * 0 = not known to be down.
     *
     * Set when the upstream doesn't answer and never cleared — left to expire, so a dead
     * resolver costs one [UPSTREAM_TIMEOUT_MS] wait per [UPSTREAM_RETRY_MS] instead of per lookup.
     */
    @Volatile
    private var upstreamDownUntil = 0L

    // No locking needed: AtomicLong is thread-safe, and a count that's read slightly stale
    // in the log is fine — we're observing, not deciding anything.
    private val total = AtomicLong()
    private val blocked = AtomicLong()

    fun start() {
        scope.launch { readLoop() }
    }

    fun stop() {
        // Only the read loop notices this, within POLL_TIMEOUT_MS. Lookups blocked in receive()
        // run until their socket timeout.
        scope.cancel()
        Log.i(TAG, "Stopped — blocked ${blocked.get()} of ${total.get()} lookups this session")
    }

    private suspend fun readLoop() {
        val input = FileInputStream(tun.fileDescriptor)
        val output = FileOutputStream(tun.fileDescriptor)
        val buf = ByteArray(32767) // far larger than any tun MTU

        // Os.poll wakes as soon as a read would return, and times out so the loop can
        // notice the scope being cancelled.
        val pfd = StructPollfd().apply {
            fd = tun.fileDescriptor
            events = OsConstants.POLLIN.toShort()
        }

        while (scope.isActive) {
            val n = try {
                // A timeout returns 0, which only sends the loop back to re-check isActive.
                if (Os.poll(arrayOf(pfd), POLL_TIMEOUT_MS) == 0) continue
                val read = input.read(buf)
                if (read < 0) break // EOF: the tun died
                read
            } catch (e: ErrnoException) {
                // EINTR means a signal interrupted the poll — not the tun dying.
                if (e.errno == OsConstants.EINTR) continue
                // Any other poll or read error ends the loop, and the tun is no longer read.
                break
            } catch (e: IOException) {
                break // the tun was torn down
            }

            // Parse before dispatching, keep forwarding inside the launch.
            //
            // Upstream lookups take a moment to come back. Awaiting one here would stall
            // every other query queued behind it. So each goes off on its own coroutine, and
            // a slow lookup can only ever hurt itself.
            val query = DnsPacketCodec.parse(buf, n) ?: continue
            // Acquired here, not inside the launch, so the loop stops reading once
            // MAX_IN_FLIGHT are underway.
            inFlight.acquire()
            // Worst case, a lookup waits UPSTREAM_TIMEOUT_MS on the user's resolver plus the same
            // again for each fallback before it gives up.
            scope.launch {
                try {
                    val reply = answer(query)
                    // One writer onto the tun at a time.
                    synchronized(output) { output.write(reply) }
                } catch (e: IOException) {
                    // The lookup or the write failed; the query goes unanswered.
                } finally {
                    inFlight.release()
                }
            }
        }
    }

    internal fun answer(q: DnsQuery): ByteArray {
        total.incrementAndGet()

        if (filter.isBlocked(q.name)) {
            val n = blocked.incrementAndGet()
            // Throttled: log every LOG_EVERY_BLOCKED-th block, not every one.
            if (n % LOG_EVERY_BLOCKED == 0L) {
                Log.i(TAG, "Blocked $n of ${total.get()} lookups so far")
            }
            return DnsPacketCodec.buildResponse(q, DnsPacketCodec.nxdomain(q))
        }

        // The same budget sizes ask()'s receive buffer, so both sides agree on what fits.
        val budget = DnsPacketCodec.maxPayload(q, mtu)
        // A null result means no resolver answered, which becomes SERVFAIL rather than NXDOMAIN.
        val raw = forward(q.dns, budget) ?: return DnsPacketCodec.buildResponse(
            q, DnsPacketCodec.servfail(q)
        )
        // Doesn't fit in one tun packet: answer truncated instead.
        if (raw.size > budget) {
            return DnsPacketCodec.buildResponse(q, DnsPacketCodec.truncated(q))
        }
        return DnsPacketCodec.buildResponse(q, raw)
    }

    /**
     * Ask the user's resolver, falling back to the network's own only if it doesn't answer.
     */
    private fun forward(query: ByteArray, budget: Int): ByteArray? {
        val now = SystemClock.elapsedRealtime()

        // The initial 0 always passes, since elapsedRealtime is never negative.
        if (now >= upstreamDownUntil) {
            val name = upstream()
            // A name that can't be resolved counts as no answer, so the fallback below runs.
            val reply = runCatching { InetAddress.getByName(name) }.getOrNull()
                ?.let { ask(query, budget, it, network = null) }
            if (reply != null) return reply
            // Skip the log if a concurrent lookup already marked it down.
            if (upstreamDownUntil <= now) {
                Log.i(TAG, "Upstream DNS not answering — using the network's own DNS for now")
            }
            // At now = 100000 this skips the user's resolver until 160000. Lookups in that window
            // go straight to the network's DNS.
            upstreamDownUntil = now + UPSTREAM_RETRY_MS
        }

        // Servers are tried in list order and the first answer wins. An empty list gives null.
        for ((network, server) in networkDns()) {
            val reply = ask(query, budget, server, network)
            if (reply != null) return reply
        }
        return null
    }

    private fun ask(query: ByteArray, budget: Int, server: InetAddress, network: Network?): ByteArray? =
        runCatching {
            DatagramSocket().use { sock ->
                // Keep this socket out of our own tun, and on the fallback's network if given.
                check(service.protect(sock)) { "protect() failed" }
                network?.bindSocket(sock)
                // receive() throws after this timeout. runCatching turns that into null, as it
                // does a failed protect().
                sock.soTimeout = UPSTREAM_TIMEOUT_MS
                sock.send(DatagramPacket(query, query.size, server, DNS_PORT))

                // One extra byte so an answer larger than the budget is detectable.
                val reply = ByteArray(budget + 1)
                val packet = DatagramPacket(reply, reply.size)
                sock.receive(packet)
                // Trimmed to what arrived. With a budget of 1400, a 1500-byte answer fills all
                // 1401 bytes, and answer() then sees it as too large.
                reply.copyOf(packet.length)
            }
        }.onFailure { Log.d(TAG, "DNS server didn't answer: ${it.javaClass.simpleName}") }
            .getOrNull()

    companion object {
        private const val TAG = "DnsTunnel"
        private const val DNS_PORT = 53

        // How long to wait for each server's answer.
        private const val UPSTREAM_TIMEOUT_MS = 3_000

        // How long to trust "the user's resolver doesn't answer on this tunnel".
        // Rechecked occasionally rather than on every query, so a temporary blip heals but an
        // unreachable one costs one timeout per minute instead of one per lookup.
        private const val UPSTREAM_RETRY_MS = 60_000L

        // Bounds concurrent upstream lookups.
        private const val MAX_IN_FLIGHT = 64

        // Caps each poll so stop() is still noticed without needing the tun closed first.
        private const val POLL_TIMEOUT_MS = 10_000

        // Logs at the 50th, 100th, 150th block and so on.
        private const val LOG_EVERY_BLOCKED = 50L
    }
}
