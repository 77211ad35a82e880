/*
 * Stores the filter's user switches in the private filter_settings SharedPreferences and exposes
 * two in-memory StateFlows of running state. enabled, matchMode and the per-group flags are read
 * from prefs on every access and written with apply, so a later read in the same process sees the
 * write at once. filterRunning starts false in every process and changes only through
 * setFilterRunning. dummyBrowserRunning starts from the PackageManager's enabled state for
 * BlockedLinkActivity and follows setDummyBrowserEnabled. getInstance gives one instance per
 * process, built on the application context.
 */
package com.core.mdm.vpn

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import com.core.mdm.browser.BlockedLinkActivity
import com.core.mdm.firebase.LocalSettingsSync
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Switches of the DNS filter, kept in SharedPreferences: filter on/off, the [MatchMode] of the
 * curated lists and which curated groups are enabled. Also holds the two running states the
 * dashboard shows: the tunnel being up and the dummy browser being the web link handler.
 */
class FilterSettings private constructor(private val context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val dummyBrowser = ComponentName(context, BlockedLinkActivity::class.java)

    private val _filterRunning = MutableStateFlow(false)

    /** True while [DnsVpnService] has its tunnel up. */
    val filterRunning: StateFlow<Boolean> = _filterRunning.asStateFlow()

    /**
     * Only COMPONENT_ENABLED_STATE_ENABLED counts as running. The default state, which leaves the
     * manifest's setting in force, reads as false here.
     */
    private val _dummyBrowserRunning = MutableStateFlow(
        context.packageManager.getComponentEnabledSetting(dummyBrowser) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    )

    /** True while [BlockedLinkActivity] is enabled as the http/https handler. */
    val dummyBrowserRunning: StateFlow<Boolean> = _dummyBrowserRunning.asStateFlow()

    /** Filter switched on by the user; [DnsFilterLauncher] only starts the tunnel while it is. */
    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_ENABLED, value).apply()

    /**
     * An unset or unknown stored name falls back to SUBDOMAIN. For example, a stored "EXACT" gives
     * EXACT, while a stored name that matches no entry gives SUBDOMAIN.
     */
    var matchMode: MatchMode
        get() = prefs.getString(KEY_MATCH_MODE, null)
            ?.let { name -> MatchMode.entries.firstOrNull { it.name == name } } ?: MatchMode.SUBDOMAIN
        set(value) = prefs.edit().putString(KEY_MATCH_MODE, value.name).apply()

    /** A group is on unless turned off; opt-in groups are off until turned on. */
    fun isGroupEnabled(id: String): Boolean =
        prefs.getBoolean(KEY_GROUP + id, id !in LocalSettingsSync.OPT_IN_GROUPS)

    fun setGroupEnabled(id: String, enabled: Boolean) {
        // The key is "group_" plus the id. Storing either value makes it explicit, so the opt-in
        // default no longer applies to that id.
        prefs.edit().putBoolean(KEY_GROUP + id, enabled).apply()
    }

    /** [listener] hears every change of these settings. Held weakly, as SharedPreferences does. */
    fun registerListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    /** Called by [DnsVpnService] as its tunnel comes up and goes down. */
    internal fun setFilterRunning(running: Boolean) {
        _filterRunning.value = running
    }

    /** Enables or disables [BlockedLinkActivity] as the handler of http/https links. */
    fun setDummyBrowserEnabled(on: Boolean) {
        // DONT_KILL_APP keeps this process alive while the component state changes. The flow is
        // set only after the call returns, so a throwing call leaves it unchanged.
        context.packageManager.setComponentEnabledSetting(
            dummyBrowser,
            if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        _dummyBrowserRunning.value = on
    }

    companion object {
        private const val PREFS = "filter_settings"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_MATCH_MODE = "match_mode"
        private const val KEY_GROUP = "group_"

        @Volatile
        private var INSTANCE: FilterSettings? = null

        fun getInstance(context: Context): FilterSettings {
            // Double-checked locking: the volatile read skips the lock once the instance is set,
            // and the second check inside synchronized keeps two threads from building two
            // instances. Storing the application context means the singleton holds no activity.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: FilterSettings(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
