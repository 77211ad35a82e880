package com.core.mdm.vpn

import android.content.Context
import android.content.SharedPreferences

/**
 * DNS filter backed by curated groups.
 *
 * ## What is blocked
 *
 * After [DomainMatcher.normalize], a query is never blocked if it matches
 * [NEVER_BLOCK] (exact or subdomain) or equals the repository's upstream DNS.
 * Otherwise it is allowed if whitelisted ([BlocklistRepository.whitelist],
 * exact or subdomain), and blocked if it matches the matcher built from the
 * lists of every group currently enabled in [FilterSettings] at the configured
 * [MatchMode], or if the per-domain blocklist in [BlocklistRepository] blocks it.
 *
 * [EXACT_ONLY] entries are passed to the curated matcher as exact-only hosts.
 *
 * ## Matcher cache
 *
 * The enabled-group matcher is built lazily on first check and dropped
 * whenever [FilterSettings] reports a change, so the next check rebuilds it.
 */
class DnsFilter private constructor(context: Context) {

    private val settings = FilterSettings.getInstance(context)
    private val repo = BlocklistRepository.getInstance(context)
    private val source: BlocklistSource = AssetBlocklistSource(context)

    private val neverBlock = DomainMatcher(NEVER_BLOCK, MatchMode.SUBDOMAIN)

    /**
     * Loaded once per instance on first use; later changes in the source are not seen.
     */
    private val groups: Map<String, Set<String>> by lazy { source.load() }

    /** Matcher over the union of currently-enabled groups. Null = rebuild. */
    @Volatile
    private var matcher: DomainMatcher? = null

    /**
     * Clears the cached matcher whenever filter settings change; under the build's lock, so a
     * matcher built from the old settings is not published after the clear.
     */
    private val settingsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        synchronized(this@DnsFilter) { matcher = null }
    }

    init {
        settings.registerListener(settingsListener)
    }

    /** Domains per group as shipped in the active source. */
    fun groupSizes(): Map<String, Int> = groups.mapValues { it.value.size }

    /**
     * Decide: should this domain be blocked?
     */
    fun isBlocked(domain: String): Boolean {
        // All comparisons below use this normalized form, including the upstream DNS check.
        val d = DomainMatcher.normalize(domain)

        // Never-block hosts are always allowed.
        if (neverBlock.matches(d)) return false

        // The upstream DNS itself is always allowed.
        if (d == repo.upstreamDns) return false

        // The user whitelist only removes domains from the blocked set.
        if (isWhitelisted(d)) return false

        // Curated lists from the enabled groups.
        if (currentMatcher().matches(d)) return true

        // Per-domain blocklist.
        return repo.isDomainBlocked(d)
    }

    private fun isWhitelisted(d: String): Boolean {
        // The whitelist is read and a new matcher built on every check; an empty list skips that
        // work.
        val list = repo.whitelist
        if (list.isEmpty()) return false
        // SUBDOMAIN: whitelisting "example.com" also whitelists "m.example.com".
        return DomainMatcher(list, MatchMode.SUBDOMAIN).matches(d)
    }

    private fun currentMatcher(): DomainMatcher {
        matcher?.let { return it }
        // Second check under the lock: another thread may have built the matcher while this one
        // waited, so it is not built twice.
        synchronized(this) {
            matcher?.let { return it }

            // Groups that share a domain contribute it more than once; with no group enabled the
            // matcher is built over an empty list.
            val enabled = groups
                .filter { (id, _) -> settings.isGroupEnabled(id) }
                .values
                .flatten()

            // Match mode is read only here, so a new mode applies from the next rebuild onward.
            val built = DomainMatcher(
                entries = enabled,
                mode = settings.matchMode,
                exactOnly = EXACT_ONLY
            )
            // Published through the volatile field, so the lock-free read above sees a fully built
            // matcher.
            matcher = built
            return built
        }
    }

    companion object {

        /** Hosts that are never blocked, matched exactly or as subdomains. */
        val NEVER_BLOCK: List<String> = listOf(
"enrollment.example", "console-hosting.example",
"firebasestorage.googleapis.com", "identitytoolkit.googleapis.com", "securetoken.googleapis.com",
"firestore.googleapis.com", "firebaseinstallations.googleapis.com",
"fcm.googleapis.com", "fcmregistrations.googleapis.com", "mtalk.google.com",
"api.github.com", "github.com", "codeload.github.com",
"objects.githubusercontent.com", "release-assets.githubusercontent.com",
"connectivitycheck.gstatic.com", "connectivitycheck.android.com", "clients3.google.com",
        )

        /**
         * Hosts handed to the curated matcher as exact-only entries, regardless
         * of the configured [MatchMode].
         */
        val EXACT_ONLY: Set<String> = setOf(
            "amazonaws.com", "cloudflare.com", "spotifycdn.com", "gvt1.com",
            "gstatic.com", "apple.com", "microsoft.com", "cdn.com", "googlezip.net",
        )

        @Volatile
        private var INSTANCE: DnsFilter? = null

        fun getInstance(context: Context): DnsFilter {
            return INSTANCE ?: synchronized(this) {
                // Holds the application context, so the singleton never keeps an Activity alive.
                INSTANCE ?: DnsFilter(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
