/*
 * Signed-out unit tests for the filter's rules and packet code. DomainMatcher is checked in
 * subdomain and exact modes, and DnsFilter is checked as FilterSettings and BlocklistRepository
 * change. DnsPacketCodec is checked parsing IPv4 and IPv6 queries, building responses with swapped
 * endpoints and valid checksums, and rejecting packets it must not answer. u16 and onesSum
 * re-derive header fields and the Internet checksum independently of the codec.
 */
package com.core.mdm.vpn

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.core.mdm.AppStateRule
import com.core.mdm.TestSupport.app
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DnsRulesTest {
    @get:Rule val state = AppStateRule(signedIn = false)

    @Test fun domainMatcherExactSubdomainAndWildcardRules() {
        // Entries are normalised: case and a trailing dot are ignored, and *. gives the base
        // domain. Names in the third argument match only exactly, even in SUBDOMAIN mode.
        val sub = DomainMatcher(listOf("Example.COM.", "*.wild.org", "cdn.com"), MatchMode.SUBDOMAIN, setOf("cdn.com"))
        assertTrue(sub.matches("example.com") && sub.matches("a.b.EXAMPLE.com"))
        // Subdomain matching works on label boundaries, and the entry must be at the end of the
        // name.
        assertFalse(sub.matches("notexample.com") || sub.matches("example.com.evil.net"))
        assertTrue(sub.matches("wild.org") && sub.matches("x.y.wild.org"))
        assertTrue(sub.matches("cdn.com"))
        assertFalse(sub.matches("img.cdn.com")) // exact-only entry
        val exact = DomainMatcher(listOf("example.com", "*.wild.org"), MatchMode.EXACT)
        // In EXACT mode a wildcard entry still covers its subdomains.
        assertTrue(exact.matches("example.com") && exact.matches("x.wild.org"))
        assertFalse(exact.matches("www.example.com"))
    }

    @Test fun dnsFilterFollowsGroupsSettingsAndTheUsersLists() {
        val filter = DnsFilter.getInstance(app)
        val settings = FilterSettings.getInstance(app)
        val repo = BlocklistRepository.getInstance(app)
        assertTrue(filter.isBlocked("www.facebook.com") && filter.isBlocked("ads.yahoo.com"))
        assertFalse(filter.isBlocked("mt0.google.com")) // opt-in group, off
        // Setting changes reach the cached matcher through the settings listener.
        settings.matchMode = MatchMode.EXACT
        assertFalse(filter.isBlocked("www.facebook.com"))
        assertTrue(filter.isBlocked("facebook.com"))
        settings.setGroupEnabled("social", false)
        settings.setGroupEnabled("google-maps-images", true)
        assertFalse(filter.isBlocked("facebook.com"))
        assertTrue(filter.isBlocked("mt0.google.com"))
        repo.useDefaultBlocklist = false
        assertFalse(filter.isBlocked("ads.yahoo.com"))
        listOf("games.example", "github.com", "dns.example").forEach(repo::addBlocked)
        repo.upstreamDns = "dns.example"
        // Names are compared lower-case and without the trailing dot.
        assertTrue(filter.isBlocked("play.Games.example."))
        // github.com was added, yet api.github.com must not be blocked. dns.example, the upstream
        // DNS just set, must not be blocked either.
        assertFalse(filter.isBlocked("api.github.com") || filter.isBlocked("dns.example"))
        repo.addWhitelisted("play.games.example")
        // The whitelist wins over a blocked parent domain.
        assertFalse(filter.isBlocked("play.games.example"))
    }

    @Test fun codecReadsIpv4AndIpv6QueriesAndWrapsAnswersBack() {
        for (v6 in listOf(false, true)) {
            val pkt = ipPacket(dnsQuestion("WWW.Example.ORG"), v6)
            val q = DnsPacketCodec.parse(pkt, pkt.size)!!
            assertEquals(listOf(if (v6) 6 else 4, 40000, 53, 1), listOf(q.ipVersion, q.srcPort, q.dstPort, q.type))
            assertEquals("www.example.org", q.name)
            val r = DnsPacketCodec.buildResponse(q, DnsPacketCodec.nxdomain(q))
            val h = if (v6) 40 else 20
            val a = if (v6) 8 else 12
            val n = if (v6) 16 else 4
            // Back to the asker: addresses and ports swapped, lengths and checksums right.
            assertArrayEquals(pkt.copyOfRange(a + n, a + 2 * n) + pkt.copyOfRange(a, a + n), r.copyOfRange(a, a + 2 * n))
            assertEquals(listOf(53, 40000, r.size - h), listOf(u16(r, h), u16(r, h + 2), u16(r, h + 4)))
            // IPv4 total length counts the header, while IPv6 payload length does not.
            assertEquals(if (v6) r.size - 40 else r.size, u16(r, if (v6) 4 else 2))
            // A correct IPv4 header, checksum included, sums to 0xFFFF.
            if (!v6) assertEquals(0xFFFF, onesSum(r.copyOfRange(0, 20)))
            // This is the UDP pseudo-header: both addresses, then zero, protocol 17 and the UDP
            // length. Together with the UDP segment it must also sum to 0xFFFF.
            val pseudo = r.copyOfRange(a, a + 2 * n) + byteArrayOf(0, 17, (r.size - h shr 8).toByte(), (r.size - h).toByte())
            assertEquals(0xFFFF, onesSum(pseudo + r.copyOfRange(h, r.size)))
            // Same id and question; QR, RD, RA and NXDOMAIN set.
            val expected = dnsQuestion("WWW.Example.ORG").also { it[2] = 0x81.toByte(); it[3] = 0x83.toByte() }
            assertArrayEquals(expected, r.copyOfRange(h + 8, r.size))
        }
        // Not forwardable: a response, another port, an IPv4 fragment.
        val resp = ipPacket(dnsQuestion("a.example").also { it[2] = 0x81.toByte() })
        // Byte 23 is the low byte of the IPv4 destination port (20 + 3), so the port becomes 54.
        val port = ipPacket(dnsQuestion("a.example")).also { it[23] = 54 }
        // 0x20 in byte 6 sets the IPv4 More Fragments flag.
        val frag = ipPacket(dnsQuestion("a.example")).also { it[6] = 0x20 }
        listOf(resp, port, frag).forEach { assertNull(DnsPacketCodec.parse(it, it.size)) }
    }

    private fun u16(p: ByteArray, i: Int) = ((p[i].toInt() and 0xFF) shl 8) or (p[i + 1].toInt() and 0xFF)

    private fun onesSum(b: ByteArray): Int {
        var s = 0
        // Bytes are paired big-endian; an odd last byte is padded with zero.
        for (i in b.indices step 2) s += ((b[i].toInt() and 0xFF) shl 8) or (b.getOrNull(i + 1)?.toInt()?.and(0xFF) ?: 0)
        // Carries are folded back in until the sum fits in 16 bits.
        while (s ushr 16 != 0) s = (s and 0xFFFF) + (s ushr 16)
        return s
    }
}
