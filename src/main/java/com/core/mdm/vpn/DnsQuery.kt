package com.core.mdm.vpn

/** A DNS question lifted out of an IP+UDP packet, plus everything needed to answer it. */
class DnsQuery(
    val ipVersion: Int,            // 4 or 6
    val srcAddr: ByteArray,        // the asker
    val dstAddr: ByteArray,        // the resolver it asked
    val srcPort: Int,
    val dstPort: Int,              // always 53
    val dns: ByteArray,            // the DNS message itself (header + question)
    val name: String,              // lowercased, no trailing dot
    val type: Int,                 // A=1, AAAA=28, ...
    val questionEnd: Int,          // offset into [dns] just past the question section
)
