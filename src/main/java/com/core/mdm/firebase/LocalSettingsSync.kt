package com.core.mdm.firebase

import android.content.Context
import android.os.UserManager
import android.util.Log
import com.core.mdm.org.OrgState
import com.core.mdm.policy.DevicePolicyHelper
import com.core.mdm.policy.KioskModeManager
import com.core.mdm.vpn.BlocklistRepository
import com.core.mdm.vpn.FilterSettings
import com.core.mdm.vpn.MatchMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Keeps this phone and the website in step.
 *
 * Every policy here is a plain switch or list the phone can read and set on
 * its own. [apply] writes website settings onto the phone, and [backfillOnce]
 * uploads the phone's settings the website doesn't have yet.
 */
object LocalSettingsSync {

    private const val TAG = "LocalSettingsSync"
    private const val PREFS = "mdm_local_sync"
    /**
     * Renaming this key makes every phone run the backfill again.
     */
    private const val KEY_BACKFILLED = "backfilled_v1"
    private const val KEY_HIDDEN_BY_POLICY = "hidden_by_policy"

    // console keys
    const val FILTER_SUBDOMAINS = "filterSubdomains"
    const val FILTER_GROUPS_OFF = "filterGroupsOff"
    const val FILTER_GROUPS_ON = "filterGroupsOn"
    const val FILTER_BLOCKED = "filterBlocked"
    const val FILTER_ALLOWED = "filterAllowed"
    const val FILTER_DEFAULT = "filterDefaultList"
    const val FILTER_DNS = "filterDns"
    const val FILTER_LIST_URL = "filterListUrl"
    const val HIDDEN_PACKAGES = "hiddenPackages"

    /** All the settings this file owns. */
    val KEYS = setOf(
        FILTER_SUBDOMAINS, FILTER_GROUPS_OFF, FILTER_GROUPS_ON, FILTER_BLOCKED,
        FILTER_ALLOWED, FILTER_DEFAULT, FILTER_DNS, FILTER_LIST_URL, HIDDEN_PACKAGES,
    )

    /** filter group ids */
    val FILTER_GROUPS = listOf(
        "ads", "analytics", "social", "video", "gifs-images",
        "spotify-music", "google-apple-microsoft", "app-help-pages", "cloud-infra", "other-sites",
    )

    /** groups that are off until someone turns them on */
    val OPT_IN_GROUPS = listOf("google-maps-images")

    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Write website settings onto the phone.
     *
     * An absent key means the admin has not chosen that setting, so it is left
     * alone.
     */
    fun apply(context: Context, policies: Map<String, Any?>) {
        val filters = FilterSettings.getInstance(context)
        val blocklist = BlocklistRepository.getInstance(context)

        (policies[FILTER_SUBDOMAINS] as? Boolean)?.let { on ->
            val mode = if (on) MatchMode.SUBDOMAIN else MatchMode.EXACT
            // Each value is written only when it differs, so a repeat sync with the same settings
            // writes nothing.
            if (filters.matchMode != mode) filters.matchMode = mode
        }

        // Ids outside FILTER_GROUPS are ignored, and any listed group not named in the off list is
        // turned back on.
        list(policies[FILTER_GROUPS_OFF])?.let { off ->
            // a group is on by default, unless the admin turned it off.
            FILTER_GROUPS.forEach { id ->
                val enabled = id !in off
                if (filters.isGroupEnabled(id) != enabled) filters.setGroupEnabled(id, enabled)
            }
        }

        // Only opt-in groups are touched here. Every one of them not named in the list is turned
        // off.
        list(policies[FILTER_GROUPS_ON])?.let { on ->
            OPT_IN_GROUPS.forEach { id ->
                val enabled = id in on
                if (filters.isGroupEnabled(id) != enabled) filters.setGroupEnabled(id, enabled)
            }
        }

        list(policies[FILTER_BLOCKED])?.let { wanted ->
            val current = blocklist.customBlocked
            // Example: current {a, b} and wanted {b, c} adds c and removes a.
            for (host in wanted - current) blocklist.addBlocked(host)
            for (host in current - wanted) blocklist.removeBlocked(host)
        }

        list(policies[FILTER_ALLOWED])?.let { wanted ->
            val current = blocklist.whitelist
            for (host in wanted - current) blocklist.addWhitelisted(host)
            for (host in current - wanted) blocklist.removeWhitelisted(host)
        }

        (policies[FILTER_DEFAULT] as? Boolean)?.let { on ->
            if (blocklist.useDefaultBlocklist != on) blocklist.useDefaultBlocklist = on
        }

        (policies[FILTER_DNS] as? String)?.let { dns ->
            if (dns.isNotBlank() && blocklist.upstreamDns != dns) blocklist.upstreamDns = dns.trim()
        }

        (policies[FILTER_LIST_URL] as? String)?.let { url ->
            if (url != blocklist.blocklistUrl) {
                // A matching URL causes no refetch. A blank one clears imported entries instead of
                // fetching.
                blocklist.blocklistUrl = url
                if (url.isBlank()) {
                    blocklist.clearImported()
                } else {
                    // a list fetch downloads from the network. never block the policy sync on it.
                    scope.launch {
                        blocklist.fetchFromUrl(url).onFailure {
                            Log.w(TAG, "Blocklist import failed: ${it.message}")
                        }
                    }
                }
            }
        }

        list(policies[HIDDEN_PACKAGES])?.let { wanted -> applyHidden(context, wanted) }
    }

    private fun applyHidden(context: Context, wanted: Set<String>) {
        val dpm = DevicePolicyHelper.getInstance(context)
        // Returning here also leaves the stored hidden set untouched, so a later device owner run
        // still knows what to restore.
        if (!dpm.isDeviceOwner()) return // hiding an app needs device owner. nothing to do otherwise.

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val hidden = prefs.getStringSet(KEY_HIDDEN_BY_POLICY, emptySet()) ?: emptySet()
        // The app's own package is always removed from the wanted set, so a policy can never hide
        // this app.
        val self = context.packageName

        // we only re-show what a policy hid. an app hidden elsewhere is not ours to restore.
        (wanted - self).forEach { pkg -> dpm.setAppHidden(pkg, true) }
        (hidden - (wanted - self)).forEach { pkg -> dpm.setAppHidden(pkg, false) }

        // Only packages this sync hid are stored. Example: wanted {a, b, self} and stored {b, c}
        // hides a and b, shows c again, then stores {a, b}.
        prefs.edit().putStringSet(KEY_HIDDEN_BY_POLICY, wanted - self).apply()
    }

    /**
     * One-time seed: anything this phone has that the website has never heard of
     * gets uploaded, so the website's pages start filled rather than blank.
     *
     * `own` is keyed by console key; keys already in it, and locked keys, are
     * skipped. One pass, ever.
     */
    fun backfillOnce(context: Context, own: Map<String, Any?>) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_BACKFILLED, false)) return
        // The flag is saved before any upload, so a repeat call returns early even if this pass
        // stops partway, and keys not yet sent are never seeded later.
        prefs.edit().putBoolean(KEY_BACKFILLED, true).apply()

        // A key counts as known when it is present in own, even with a null value, so it is not
        // uploaded.
        val toSeed = currentValues(context).filterKeys { it !in own && !OrgState.isLocked(it) }

        toSeed.forEach { (key, value) -> RemotePolicies.record(context, key, value) }
        Log.i(TAG, "Uploaded ${toSeed.size} phone settings the website didn't have")
    }

    /** This phone's side of the shared policies. */
    private fun currentValues(context: Context): Map<String, Any?> {
        val dpm = DevicePolicyHelper.getInstance(context)
        val restrictions = dpm.restrictionBundle

        // A restriction missing from the bundle reads as false.
        fun blocked(key: String) = restrictions.getBoolean(key)

        val filters = FilterSettings.getInstance(context)
        val blocklist = BlocklistRepository.getInstance(context)

        // Lists are sorted so the same phone state always uploads in the same order.
        val current = mutableMapOf<String, Any?>(
            "installAppsBlocked" to blocked(UserManager.DISALLOW_INSTALL_APPS),
            "uninstallAppsBlocked" to blocked(UserManager.DISALLOW_UNINSTALL_APPS),
            "unknownSourcesBlocked" to blocked(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES),
            "safeBootBlocked" to blocked(UserManager.DISALLOW_SAFE_BOOT),
            "factoryResetBlocked" to blocked(UserManager.DISALLOW_FACTORY_RESET),
            "debuggingBlocked" to blocked(UserManager.DISALLOW_DEBUGGING_FEATURES),
            "addUserBlocked" to blocked(UserManager.DISALLOW_ADD_USER),
            "userSwitchBlocked" to blocked(UserManager.DISALLOW_USER_SWITCH),
            "wifiConfigBlocked" to blocked(UserManager.DISALLOW_CONFIG_WIFI),
            "mobileNetworksBlocked" to blocked(UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS),
            "bluetoothConfigBlocked" to blocked(UserManager.DISALLOW_CONFIG_BLUETOOTH),
            "vpnBlocked" to blocked(UserManager.DISALLOW_CONFIG_VPN),
            "networkResetBlocked" to blocked(UserManager.DISALLOW_NETWORK_RESET),
            "playStoreHidden" to dpm.isPlayStoreDisabled(),
            "filterRunning" to filters.enabled,
            FILTER_SUBDOMAINS to (filters.matchMode == MatchMode.SUBDOMAIN),
            FILTER_GROUPS_OFF to FILTER_GROUPS.filter { !filters.isGroupEnabled(it) },
            FILTER_GROUPS_ON to OPT_IN_GROUPS.filter { filters.isGroupEnabled(it) },
            FILTER_BLOCKED to blocklist.customBlocked.sorted(),
            FILTER_ALLOWED to blocklist.whitelist.sorted(),
            FILTER_DEFAULT to blocklist.useDefaultBlocklist,
            FILTER_DNS to blocklist.upstreamDns,
            FILTER_LIST_URL to blocklist.blocklistUrl,
        )

        // kiosk packages are only reported on a device owner.
        if (dpm.isDeviceOwner()) {
            current["kioskPackages"] = KioskModeManager(context).getAllowedPackages()
        }

        return current
    }

    /**
     * A missing or non-list value gives null, which leaves the setting alone. An empty list gives
     * an empty set, which clears it. Non-string entries are dropped and duplicates collapse.
     */
    private fun list(v: Any?): Set<String>? =
        (v as? List<*>)?.mapNotNull { it as? String }?.toSet()
}
