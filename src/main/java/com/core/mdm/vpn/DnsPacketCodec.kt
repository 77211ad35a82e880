package com.core.mdm.vpn

import java.util.Locale
import kotlin.math.min

/**
 * Reads DNS questions out of raw IP packets and builds DNS error answers and UDP/IP response
 * packets, with IP/UDP checksums.
 */
object DnsPacketCodec {

    private const val UDP = 17
    private const val DNS_PORT = 53

    // DNS response codes (RFC 1035 §4.1.1)
    private const val RCODE_SERVFAIL = 2
    private const val RCODE_NXDOMAIN = 3

    /** Parse a whole IP packet. Returns null for anything that isn't a forwardable DNS question. */
    fun parse(packet: ByteArray, length: Int): DnsQuery? {
        if (length < 1) return null
        return when ((packet[0].toInt() ushr 4) and 0x0F) {
            4 -> parseIpv4(packet, length)
            6 -> parseIpv6(packet, length)
            else -> null
        }
    }

    private fun parseIpv4(p: ByteArray, length: Int): DnsQuery? {
        if (length < 20) return null
        // IHL counts 32-bit words, so 5 gives 20 bytes; the +8 requires a full UDP header after
        // it.
        val ihl = (p[0].toInt() and 0x0F) * 4
        if (ihl < 20 || length < ihl + 8) return null
        if ((p[9].toInt() and 0xFF) != UDP) return null
        val fragField = u16(p, 6)
        // 0x3FFF masks MF (0x2000) and the 13-bit offset but not DF (0x4000), so DF-marked whole
        // datagrams pass.
        if (fragField and 0x3FFF != 0) return null // MF flag or fragment offset — we only do whole datagrams
        return parseUdp(p, length, ihl, 4, p.copyOfRange(12, 16), p.copyOfRange(16, 20))
    }

    private fun parseIpv6(p: ByteArray, length: Int): DnsQuery? {
        if (length < 40 + 8) return null
        // Extension headers (including the Fragment header) are not walked: UDP must follow the
        // fixed header directly, otherwise the packet is not forwarded.
        if (p[6].toInt() and 0xFF != UDP) return null // next header must be UDP directly
        return parseUdp(p, length, 40, 6, p.copyOfRange(8, 24), p.copyOfRange(24, 40))
    }

    private fun parseUdp(p: ByteArray, length: Int, udpOff: Int, version: Int, src: ByteArray, dst: ByteArray): DnsQuery? {
        val srcPort = u16(p, udpOff)
        val dstPort = u16(p, udpOff + 2)
        if (dstPort != DNS_PORT) return null
        val udpLen = u16(p, udpOff + 4)
        val dnsOff = udpOff + 8
        // Trust udpLen only up to what the capture actually holds.
        val dnsEnd = min(length, udpOff + udpLen)
        if (dnsEnd <= dnsOff) return null
        val dns = p.copyOfRange(dnsOff, dnsEnd)
        val question = parseQuestion(dns) ?: return null
        return DnsQuery(version, src, dst, srcPort, dstPort, dns, question.first, question.second, question.third)
    }

    /** Returns (name, qtype, end-of-question offset). Only understands QDCOUNT=1. */
    private fun parseQuestion(dns: ByteArray): Triple<String, Int, Int>? {
        // The minimum is a 12-byte header plus the root name (one zero byte), QTYPE and QCLASS.
        if (dns.size < 12 + 5) return null
        if (dns[2].toInt() and 0x80 != 0) return null // QR=1 → it's a response, never block-check it
        val qdCount = u16(dns, 4)
        if (qdCount != 1) return null
        val name = StringBuilder()
        var o = 12
        while (true) {
            if (o >= dns.size) return null
            val label = dns[o].toInt() and 0xFF
            if (label == 0) { o++; break }
            // RFC 1035 §3.1: a label is 0..63; anything larger (including compression pointers)
            // is rejected.
            if (label > 63) return null
            if (o + 1 + label > dns.size) return null
            if (name.isNotEmpty()) name.append('.')
            for (i in o + 1..o + label) name.append((dns[i].toInt() and 0xFF).toChar())
            o += 1 + label
        }
        if (o + 4 > dns.size) return null
        val qType = u16(dns, o)
        // The end offset also steps over QCLASS, which is never checked.
        return Triple(name.toString().lowercase(Locale.ROOT), qType, o + 4)
    }

    // --- response construction -------------------------------------------------------

    /** DNS answer for a blocked name: NXDOMAIN ("no such domain"). */
    fun nxdomain(q: DnsQuery): ByteArray = errorResponse(q, RCODE_NXDOMAIN, tc = false)

    fun servfail(q: DnsQuery): ByteArray = errorResponse(q, RCODE_SERVFAIL, tc = false)

    fun truncated(q: DnsQuery): ByteArray = errorResponse(q, 0, tc = true)

    /**
     * Room left for the DNS payload once this query's IP+UDP framing is written around it at the same
     * IP version it arrived on.
     */
    fun maxPayload(q: DnsQuery, mtu: Int): Int {
        val ipHeader = if (q.ipVersion == 4) 20 else 40
        // With mtu 1500 this gives 1472 for IPv4 and 1452 for IPv6.
        return mtu - ipHeader - 8
    }

    private fun errorResponse(q: DnsQuery, rcode: Int, tc: Boolean): ByteArray {
        // Copy the question section unchanged, then rewrite the flags and counts.
        val dns = q.dns.copyOf(q.questionEnd)
        // Mask 0x79 keeps OPCODE (0x78) and RD (0x01) and clears the old QR, AA and TC bits. For
        // example, a query byte 0x01 becomes 0x81, or 0x83 when tc is set.
        dns[2] = ((dns[2].toInt() and 0x79) or 0x80 or (if (tc) 0x02 else 0)).toByte() // QR=1, keep OPCODE/RD, TC flag
        // The whole byte is replaced, so Z, AD and CD are cleared and RCODE fills the low four
        // bits. NXDOMAIN gives 0x83.
        dns[3] = (0x80 or rcode).toByte() // RA=1 + rcode
        setU16(dns, 4, 1) // QDCOUNT
        setU16(dns, 6, 0) // ANCOUNT
        setU16(dns, 8, 0) // NSCOUNT
        setU16(dns, 10, 0) // ARCOUNT — drops any EDNS OPT pseudo-record
        return dns
    }

    /**
     * Wrap [payload] (a complete DNS message) in UDP/IP aimed back at the original asker.
     * Checksums are computed; the packet is complete and immediately writable to the tun fd.
     */
    fun buildResponse(q: DnsQuery, payload: ByteArray): ByteArray =
        if (q.ipVersion == 4) buildIpv4(q, payload) else buildIpv6(q, payload)

    private fun buildIpv4(q: DnsQuery, dns: ByteArray): ByteArray {
        val udpLen = 8 + dns.size
        val total = 20 + udpLen
        val pkt = ByteArray(total)
        pkt[0] = 0x45 // v4, IHL=5
        setU16(pkt, 2, total)
        pkt[6] = 0x40 // DF
        pkt[8] = 64 // TTL
        pkt[9] = UDP.toByte()
        // Source is wherever the query was going. Destination is the asker.
        q.dstAddr.copyInto(pkt, 12)
        q.srcAddr.copyInto(pkt, 16)
        // This covers only the 20-byte header and runs while bytes 10..11 are still zero, after
        // both addresses are in place.
        setU16(pkt, 10, checksum(pkt, 0, 20, 0))

        val udp = 20
        setU16(pkt, udp + 0, q.dstPort)
        setU16(pkt, udp + 2, q.srcPort)
        setU16(pkt, udp + 4, udpLen)
        dns.copyInto(pkt, udp + 8)
        // This must run after the payload is copied, while the checksum field is still zero.
        setU16(pkt, udp + 6, udpChecksum4(pkt, udp, udpLen, pkt.copyOfRange(12, 16), pkt.copyOfRange(16, 20)))
        return pkt
    }

    private fun buildIpv6(q: DnsQuery, dns: ByteArray): ByteArray {
        val udpLen = 8 + dns.size
        val pkt = ByteArray(40 + udpLen)
        pkt[0] = 0x60 // v6
        // This is the payload length and excludes the 40-byte fixed header.
        setU16(pkt, 4, udpLen)
        pkt[6] = UDP.toByte()
        pkt[7] = 64 // hop limit
        q.dstAddr.copyInto(pkt, 8)
        q.srcAddr.copyInto(pkt, 24)

        val udp = 40
        setU16(pkt, udp + 0, q.dstPort)
        setU16(pkt, udp + 2, q.srcPort)
        setU16(pkt, udp + 4, udpLen)
        dns.copyInto(pkt, udp + 8)
        setU16(pkt, udp + 6, udpChecksum6(pkt, udp, udpLen, q.dstAddr, q.srcAddr))
        return pkt
    }

    // --- checksums -------------------------------------------------------------------

    private fun udpChecksum4(p: ByteArray, udpOff: Int, udpLen: Int, src: ByteArray, dst: ByteArray): Int {
        var sum = 0
        sum += sum16(src, 0, 4)
        sum += sum16(dst, 0, 4)
        sum += UDP
        sum += udpLen
        sum += sum16(p, udpOff, udpLen) // includes the UDP header with checksum field zeroed
        val c = fold(sum).inv() and 0xFFFF
        return if (c == 0) 0xFFFF else c // RFC 768: a computed 0 is transmitted as all-ones
    }

    private fun udpChecksum6(p: ByteArray, udpOff: Int, udpLen: Int, src: ByteArray, dst: ByteArray): Int {
        var sum = 0
        sum += sum16(src, 0, 16)
        sum += sum16(dst, 0, 16)
        // The IPv6 pseudo-header carries a 32-bit length, added here as two 16-bit halves.
        sum += udpLen ushr 16
        sum += udpLen and 0xFFFF
        sum += UDP
        sum += sum16(p, udpOff, udpLen)
        val c = fold(sum).inv() and 0xFFFF
        return if (c == 0) 0xFFFF else c // RFC 2460 §8.1
    }

    private fun checksum(p: ByteArray, off: Int, len: Int, initial: Int): Int {
        var sum = initial
        sum += sum16(p, off, len)
        return fold(sum).inv() and 0xFFFF
    }

    private fun sum16(b: ByteArray, off: Int, len: Int): Int {
        var sum = 0
        var i = 0
        while (i < len - 1) {
            sum += ((b[off + i].toInt() and 0xFF) shl 8) or (b[off + i + 1].toInt() and 0xFF)
            i += 2
        }
        // A trailing odd byte is treated as the high byte of a word padded with zero.
        if (len % 2 == 1) sum += (b[off + len - 1].toInt() and 0xFF) shl 8
        return sum
    }

    private fun fold(sum: Int): Int {
        var s = sum
        // Carries are folded back until none remain, for example 0x1FFFE to 0xFFFF.
        while (s ushr 16 != 0) s = (s and 0xFFFF) + (s ushr 16)
        return s
    }

    private fun u16(p: ByteArray, i: Int): Int = ((p[i].toInt() and 0xFF) shl 8) or (p[i + 1].toInt() and 0xFF)

    private fun setU16(p: ByteArray, i: Int, v: Int) {
        p[i] = (v ushr 8).toByte()
        p[i + 1] = (v and 0xFF).toByte()
    }
}
