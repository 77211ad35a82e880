package com.core.mdm.vpn

import java.util.Locale

/**
 * Matches domains against a rule list of exact entries and `*.`-prefixed
 * wildcard entries.
 *
 *  - Exact domains go in a [HashSet].
 *  - Wildcard suffixes are stored separately and matched by stripping the
 *    query domain's labels one at a time from the left and looking up each
 *    remaining suffix.
 */
class DomainMatcher(entries: Collection<String>, private val mode: MatchMode,private val exactOnly: Set<String> = emptySet()) {

    private val exact: MutableSet<String> = HashSet()

    private val wildcard: MutableSet<String> = HashSet()


    init {
        for (raw in entries) {
            val entry = normalize(raw)
            if (entry.startsWith("*.")) {
                wildcard.add(entry.substring(2))
            } else if (entry.isNotEmpty()) {
                exact.add(entry)
            }
        }
    }

    /**
     * Counts distinct normalized entries; "x.com" and "*.x.com" count as two.
     */
    val size: Int get() = exact.size + wildcard.size

    /**
     * Returns true if [domain] should be treated as a match for the configured
     * rule-list under [mode]. A `*.example.com` wildcard entry matches
     * `example.com` and any subdomain of it in every mode. An exact
     * `example.com` entry matches `example.com` itself, and in SUBDOMAIN mode
     * also its subdomains unless it is listed in [exactOnly].
     */
    fun matches(domain: String): Boolean {
        val query = normalize(domain)
        if (exact.contains(query)) return true
        if (wildcard.contains(query)) return true
        // For "a.b.example.com" this tries "b.example.com", then "example.com", then "com"; the
        // full query was already checked above.
        var dot : Int = query.indexOf('.')
        while (dot != -1) {
            val suffix: String  = query.substring(dot+1)
            if (wildcard.contains(suffix)) return true
            // exactOnly is compared against normalized suffixes, so its entries must already be
            // lowercase with no trailing dot.
            if (mode === MatchMode.SUBDOMAIN && exact.contains(suffix) && !exactOnly.contains(suffix)) return true
            dot = query.indexOf('.',dot + 1)
        }
        return false
    }

    companion object {
        fun normalize(domain: String): String {
            // Locale.ROOT keeps lowercasing independent of the device locale, such as Turkish
            // dotted and dotless i.
            var s = domain.trim().lowercase(Locale.ROOT)
            while (s.endsWith('.')) s = s.dropLast(1)
            return s
        }
    }
}
