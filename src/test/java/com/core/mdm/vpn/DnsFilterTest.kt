package com.core.mdm.vpn

import android.app.Activity
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.core.mdm.AppStateRule
import com.core.mdm.MainActivity
import com.core.mdm.MdmApplication
import com.core.mdm.TestSupport.app
import java.io.FileDescriptor
import java.io.FileInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel
import java.util.Collections
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ProtectShadow::class, TunBuilderShadow::class, PollShadow::class])
class DnsFilterTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(AppStateRule(signedIn = true)).around(compose)

    @Test fun filterSwitchStartsTheTunnelWhichBlocksAndForwards() {
        val loopback = InetAddress.getByName("127.0.0.1")
        val replies = Collections.synchronizedMap(HashMap<String, ByteArray>())
        // The service forwards to port 53 of upstreamDns, which is set to this loopback address
        // below.
        val upstream = DatagramSocket(53, loopback)
        Thread {
            val buf = ByteArray(512)
            while (!upstream.isClosed) runCatching {
                val p = DatagramPacket(buf, buf.size).also(upstream::receive)
                // Upstream receives bare DNS, so it is wrapped in a made-up IP/UDP header to reuse
                // the codec. 28 is the 20-byte IPv4 header plus the 8-byte UDP header.
                val q = DnsPacketCodec.parse(ipPacket(buf.copyOf(p.length)), 28 + p.length)!!
                // A NOERROR answer: the question's header with QR set and one A record.
                val r = q.dns + byteArrayOf(-64, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 1)
                // Byte 2 gets QR, byte 3 becomes 0x80 (RA set, rcode 0), and byte 7 sets the
                // answer count to 1 for the appended record.
                r[2] = (r[2].toInt() or 0x80).toByte(); r[3] = 0x80.toByte(); r[7] = 1
                // Every question that reaches upstream is recorded; blocked names never get here,
                // which the key-set check below relies on.
                replies[q.name] = r
                // silent.example is recorded but never answered, which drives the SERVFAIL case.
                if (q.name != "silent.example") upstream.send(DatagramPacket(r, r.size, p.socketAddress))
            }
        }.start()
        // The tun: one end of a connected UDP pair on 127.0.0.1; the phone's side is the other end.
        val phone = DatagramChannel.open().bind(InetSocketAddress(loopback, 0))
        val tunEnd = DatagramChannel.open().bind(InetSocketAddress(loopback, 0))
        // Connecting both ends makes every write on one side arrive at the other, so the pair
        // behaves like a point-to-point tun.
        phone.connect(tunEnd.localAddress); tunEnd.connect(phone.localAddress)
        // A lookup that gets no reply throws after 15 seconds instead of hanging the test.
        phone.socket().soTimeout = 15_000
        // This must be set before the service starts, because TunBuilderShadow.establish returns
        // it as the tun.
        TunBuilderShadow.tun = ParcelFileDescriptor(fdOf(tunEnd))
        val repo = BlocklistRepository.getInstance(app)
        repo.upstreamDns = "127.0.0.1"
        // facebook.com is blocked by default, so m.facebook.com must get through the whitelist and
        // be forwarded.
        repo.addWhitelisted("m.facebook.com")

        compose.onNodeWithText("Network & Filter").performScrollTo().performClick()
        compose.onAllNodes(isToggleable())[0].performClick()
        // The system's VPN consent dialog comes up; the user allows it.
        compose.waitForIdle()
        val consent = shadowOf(compose.activity).nextStartedActivityForResult
        // A null prepare result means consent is already granted when the service checks after the
        // dialog returns.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(compose.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        compose.waitForIdle()
        val start = shadowOf(app).nextStartedService
        assertEquals("com.core.mdm.vpn.START", start.action)
        // Robolectric only records started services, so the service is built and started by hand
        // from the captured intent.
        val service = Robolectric.buildService(DnsVpnService::class.java, start).create().startCommand(0, 1)
        assertTrue(FilterSettings.getInstance(app).filterRunning.value)

        fun lookup(name: String): ByteArray {
            phone.write(java.nio.ByteBuffer.wrap(ipPacket(dnsQuestion(name))))
            val p = DatagramPacket(ByteArray(1500), 1500).also(phone.socket()::receive)
            // Skips the 28-byte IPv4 and UDP headers of the reply, keeping only the DNS message.
            return p.data.copyOfRange(28, p.length)
        }
        // 0x83 in byte 3 means RA is set and the rcode is 3, NXDOMAIN, given locally without
        // asking upstream.
        assertEquals(0x83, lookup("www.facebook.com")[3].toInt() and 0xFF) // NXDOMAIN
        // Forwarded answers come back byte for byte as upstream sent them.
        for (name in listOf("example.org", "m.facebook.com")) lookup(name).let { assertArrayEquals(replies[name], it) }
        assertEquals(setOf("example.org", "m.facebook.com"), replies.keys)
        // A resolver name that can't be resolved: the network's own DNS answers instead.
        repo.upstreamDns = "dns.invalid"
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The active network's DNS is set to loopback, so the fallback reaches the same upstream
        // thread.
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { setDnsServers(listOf(loopback)) })
        lookup("example.net").let { assertArrayEquals(replies["example.net"], it) }
        // No answer from any resolver: SERVFAIL, never a made-up NXDOMAIN.
        assertEquals(0x82, lookup("silent.example")[3].toInt() and 0xFF)

        // A new process brings the filter back up while it is on.
        (app as MdmApplication).onCreate()
        assertEquals(start.action, shadowOf(app).nextStartedService.action)

        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("ON").assertExists()
        compose.onNodeWithText("Network & Filter").performScrollTo().performClick()
        // Switching off sends a stop intent, which is fed to the same service instance.
        compose.onAllNodes(isToggleable())[0].performClick()
        val stop = shadowOf(app).nextStartedService
        service.withIntent(stop).startCommand(0, 2)
        assertFalse(FilterSettings.getInstance(app).filterRunning.value)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // Closing the socket makes the responder thread's loop condition false, so the thread
        // ends.
        upstream.close()
    }
}

/**
 * Builds a recursive A query: id, flags 0x0100 (RD), one question, then length-prefixed labels, a
 * zero root, type 1 and class 1. For a.example the name bytes are 1 a 7 example 0, and the whole
 * query is 27 bytes.
 */
internal fun dnsQuestion(name: String, id: Int = 0x1234): ByteArray {
    val labels = name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() }
    return byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) +
        labels.toByteArray() + byteArrayOf(0, 0, 1, 0, 1)
}

/** [dns] sent from port 40000 to port 53 of the tunnel's DNS address, in IPv4 or IPv6. */
internal fun ipPacket(dns: ByteArray, v6: Boolean = false): ByteArray {
    // The header is 40 bytes for IPv6 or 20 for IPv4 without options; UDP adds 8.
    val h = if (v6) 40 else 20
    val udpLen = 8 + dns.size
    val p = ByteArray(h + udpLen)
    fun u16(i: Int, v: Int) { p[i] = (v shr 8).toByte(); p[i + 1] = v.toByte() }
    if (v6) {
        // IPv6: version 6, payload length equal to the UDP length, next header 17 (UDP), hop limit
        // 64, source fd53::1 and destination fd53::2.
        p[0] = 0x60; u16(4, udpLen); p[6] = 17; p[7] = 64
        p[8] = 0xfd.toByte(); p[9] = 0x53; p[23] = 1; p[24] = 0xfd.toByte(); p[25] = 0x53; p[39] = 2
    } else {
        // IPv4: 0x45 is version 4 with a five-word header, followed by the total length, TTL 64
        // and protocol 17.
        p[0] = 0x45; u16(2, h + udpLen); p[8] = 64; p[9] = 17
        byteArrayOf(10, 53, 0, 1, 10, 53, 0, 2).copyInto(p, 12)
    }
    // For the 27-byte a.example query, udpLen is 35 and the IPv4 packet is 55 bytes.
    u16(h, 40000); u16(h + 2, 53); u16(h + 4, udpLen)
    dns.copyInto(p, h + 8)
    return p
}

/** The socket's own descriptor, read from the channel with Unsafe (no public way to get it). */
private fun fdOf(channel: DatagramChannel): FileDescriptor {
    // Reads the private theUnsafe singleton and then the channel's private fd field, so it depends
    // on the JDK channel class having a field of that name.
    val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe")
        .apply { isAccessible = true }.get(null) as sun.misc.Unsafe
    return unsafe.getObject(channel, unsafe.objectFieldOffset(channel.javaClass.getDeclaredField("fd"))) as FileDescriptor
}

/** protect(DatagramSocket) reads Android-only socket internals; a host socket needs no protecting. */
@Implements(VpnService::class)
class ProtectShadow : ShadowVpnService() {
    /**
     * This always returns true, so the service can reach upstream over an ordinary host socket.
     */
    @Implementation fun protect(socket: DatagramSocket): Boolean = true
}

/** The builder parses with Android-only InetAddress calls; establish() hands over the test's tun. */
@Implements(VpnService.Builder::class)
class TunBuilderShadow {
    @RealObject lateinit var real: VpnService.Builder
    /**
     * The arguments are ignored and the real builder is returned so call chains keep working.
     */
    @Implementation fun addAddress(address: String, prefix: Int): VpnService.Builder = real
    @Implementation fun addRoute(address: String, prefix: Int): VpnService.Builder = real
    @Implementation fun addDnsServer(address: String): VpnService.Builder = real
    /**
     * Returns whatever the test stored in tun, or null if it stored nothing.
     */
    @Implementation fun establish(): ParcelFileDescriptor? = tun
    companion object { var tun: ParcelFileDescriptor? = null }
}

/** Robolectric's Os.poll is a no-op (returns 0 at once): wait for readable data the host's way. */
@Implements(Os::class)
class PollShadow {
    companion object {
        /**
         * Checks every descriptor for available bytes every 5 ms until one has data or the timeout
         * passes, and reports only POLLIN. A zero or negative timeout checks once and returns.
         */
        @JvmStatic @Implementation fun poll(fds: Array<StructPollfd>, timeoutMs: Int): Int {
            val end = System.currentTimeMillis() + timeoutMs
            do {
                for (p in fds) p.revents = if (FileInputStream(p.fd).available() > 0) OsConstants.POLLIN.toShort() else 0
                fds.count { it.revents > 0 }.let { if (it > 0) return it }
                Thread.sleep(5)
            } while (System.currentTimeMillis() < end)
            return 0
        }
    }
}
