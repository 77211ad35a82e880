/*
 * Keeps the user's domain filter settings in a private SharedPreferences file and answers whether
 * a domain is blocked. Sets are read fresh from preferences on every access. Each edit writes a
 * new set back with apply(), which is visible to the next read at once while the disk write
 * happens later. fetchFromUrl downloads a list with OkHttp on the IO dispatcher, parses it into
 * domains and replaces the imported set. Callers share one instance through getInstance.
 */
package com.core.mdm.vpn

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The user's own filter lists, kept in SharedPreferences: blocked domains, the whitelist, the
 * domains imported from a URL, the default blocklist switch and the upstream DNS server.
 *
 * Every list here matches a domain and its subdomains. Entries are stored normalized
 * ([DomainMatcher.normalize]).
 */
class BlocklistRepository private constructor(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * One client serves every download, so its connection pool is reused.
     */
    private val client = OkHttpClient()

    /** Domains the user blocked one by one. */
    val customBlocked: Set<String> get() = set(KEY_BLOCKED)

    /** Domains never blocked, whatever list names them. */
    val whitelist: Set<String> get() = set(KEY_WHITELIST)

    /** Number of domains the last [fetchFromUrl] imported. */
    val importedCount: Int get() = set(KEY_IMPORTED).size

    /**
     * Reads as true when never set.
     */
    var useDefaultBlocklist: Boolean
        get() = prefs.getBoolean(KEY_USE_DEFAULT, true)
        set(value) = prefs.edit().putBoolean(KEY_USE_DEFAULT, value).apply()

    /** Resolver the tunnel forwards allowed lookups to (IP or host name). */
    var upstreamDns: String
        get() = prefs.getString(KEY_DNS, null) ?: DEFAULT_DNS
        set(value) = prefs.edit().putString(KEY_DNS, value).apply()

    /** URL the imported domains came from; blank = none. */
    var blocklistUrl: String
        get() = prefs.getString(KEY_URL, null).orEmpty()
        set(value) = prefs.edit().putString(KEY_URL, value).apply()

    /**
     * Goes through change, which normalizes the host first. Adding an entry already present, or
     * removing one that is absent, leaves the set unchanged.
     */
    fun addBlocked(host: String) = change(KEY_BLOCKED, host, add = true)

    fun removeBlocked(host: String) = change(KEY_BLOCKED, host, add = false)

    fun addWhitelisted(host: String) = change(KEY_WHITELIST, host, add = true)

    fun removeWhitelisted(host: String) = change(KEY_WHITELIST, host, add = false)

    /**
     * Drops only the imported domains. blocklistUrl keeps its value.
     */
    fun clearImported() {
        prefs.edit().remove(KEY_IMPORTED).apply()
    }

    /**
     * True if [domain] (normalized) or one of its parent domains is in the custom list, the
     * imported list, or the default list while that is switched on.
     */
    fun isDomainBlocked(domain: String): Boolean {
        // All three sources are read once before the walk, not on every step.
        val custom = set(KEY_BLOCKED)
        val imported = set(KEY_IMPORTED)
        val useDefault = useDefaultBlocklist
        // The domain is matched as given, so callers must pass it already normalized.
        var name = domain
        // Strips one leading label per pass. For a.b.example.com it checks a.b.example.com, then
        // b.example.com, example.com and com, and stops after the last label, which has no dot.
        while (true) {
            if (name in custom || name in imported || (useDefault && name in DEFAULT_BLOCKLIST)) return true
            val dot = name.indexOf('.')
            if (dot == -1) return false
            name = name.substring(dot + 1)
        }
    }

    /**
     * Downloads a hosts-format or one-domain-per-line list from [url] and replaces the imported
     * domains with it. Returns the number of domains imported; a bad URL, an HTTP error or a
     * network failure comes back as a failure carrying its message.
     */
    suspend fun fetchFromUrl(url: String): Result<Int> = withContext(Dispatchers.IO) {
        // runCatching turns any exception into a failed Result. That includes the IOException
        // thrown below for a non-success status and the IllegalArgumentException the builder
        // throws for a malformed URL.
        runCatching {
            val request = Request.Builder().url(url.trim()).build()
            val domains = client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code} from $url")
                // A missing body parses as empty text, which gives zero domains.
                parse(response.body?.string().orEmpty())
            }
            // The old import is only replaced after a successful download and parse, so a failure
            // leaves it in place. An empty parse still replaces it with nothing.
            prefs.edit().putStringSet(KEY_IMPORTED, domains).apply()
            domains.size
        }
    }

    /** `0.0.0.0 host` lines give `host`; plain lines give the domain. Comments, IPs, `localhost` dropped. */
    private fun parse(text: String): Set<String> = text.lineSequence()
        .map { it.substringBefore('#').trim().split(WHITESPACE) }
        .map { tokens -> if (tokens.size >= 2) tokens[1] else tokens[0] }
        .map { DomainMatcher.normalize(it) }
        .filter { '.' in it && it.any(Char::isLetter) }
        .toHashSet()

    /**
     * A missing key reads as an empty set. The set returned by preferences is never modified here;
     * change builds a new one with plus or minus.
     */
    private fun set(key: String): Set<String> = prefs.getStringSet(key, null).orEmpty()

    private fun change(key: String, host: String, add: Boolean) {
        val entry = DomainMatcher.normalize(host)
        val current = set(key)
        // current + entry and current - entry create a new set, so a fresh instance is always
        // stored.
        prefs.edit().putStringSet(key, if (add) current + entry else current - entry).apply()
    }

    companion object {
        private const val PREFS = "blocklist"
        private const val KEY_BLOCKED = "custom_blocked"
        private const val KEY_WHITELIST = "whitelist"
        private const val KEY_IMPORTED = "imported"
        private const val KEY_USE_DEFAULT = "use_default_blocklist"
        private const val KEY_DNS = "upstream_dns"
        private const val KEY_URL = "blocklist_url"

        /**
         * Used until an upstream server has been saved.
         */
        private const val DEFAULT_DNS = "1.1.1.1"
        private val WHITESPACE = Regex("\\s+")

        /** Well-known ad and tracking hosts, blocked while [useDefaultBlocklist] is on. */
        private val DEFAULT_BLOCKLIST = setOf(
            "doubleclick.net", "googlesyndication.com", "googleadservices.com", "adservice.google.com",
            "ads.yahoo.com", "adnxs.com", "taboola.com", "outbrain.com", "scorecardresearch.com",
        )

        @Volatile
        private var INSTANCE: BlocklistRepository? = null

        fun getInstance(context: Context): BlocklistRepository {
            // The @Volatile read skips the lock once an instance exists. The second check inside
            // the lock stops two threads from each creating one.
            return INSTANCE ?: synchronized(this) {
                // Holds the application context, so the shared instance never keeps a caller's
                // Activity alive.
                INSTANCE ?: BlocklistRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
