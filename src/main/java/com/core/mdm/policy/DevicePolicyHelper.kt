package com.core.mdm.policy

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.util.Log
import com.core.mdm.MdmDeviceAdmin
import com.core.mdm.UninstallFlag

/**
 * One surface over DevicePolicyManager for the MdmDeviceAdmin component.
 *
 * Writers return whether the change was taken; a refused call (no admin or device owner rights,
 * unknown package) is logged and reported as false, never thrown. Readers report false when the
 * state can't be read.
 */
class DevicePolicyHelper private constructor(private val context: Context) {

    val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    val admin = ComponentName(context, MdmDeviceAdmin::class.java)
    private val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isAdminActive(): Boolean = dpm.isAdminActive(admin)

    fun isDeviceOwner(): Boolean = dpm.isDeviceOwnerApp(context.packageName)

    /** The user restrictions in force for this user. An absent key reads as allowed. */
    val restrictionBundle: Bundle
        get() = userManager.userRestrictions

    private fun write(what: String, block: () -> Boolean): Boolean = try {
        block()
    } catch (t: Throwable) {
        Log.w(TAG, "$what failed: ${t.message}")
        false
    }

    private fun read(block: () -> Boolean): Boolean = runCatching(block).getOrDefault(false)

    // ── User restrictions ───────────────────────────────────────────────────

    fun setUserRestriction(key: String, on: Boolean): Boolean = write("Restriction $key") {
        if (on) dpm.addUserRestriction(admin, key) else dpm.clearUserRestriction(admin, key)
        true
    }

    fun hasUserRestriction(key: String): Boolean = restrictionBundle.getBoolean(key)

    /**
     * Re-asserts the minimum this MDM keeps on its own: protection against its own uninstall,
     * unless that protection was switched off or an uninstall of the MDM is on its way.
     */
    fun applyBaselineRestrictions() {
        if (!isDeviceOwner() || UninstallFlag.pending) return
        if (prefs.getBoolean(KEY_SELF_PROTECT, true)) {
            write("Uninstall protection") { dpm.setUninstallBlocked(admin, context.packageName, true); true }
        }
    }

    /**
     * Full lockdown: every anti-bypass restriction, installs/uninstalls blocked, Wi-Fi/Bluetooth/
     * mobile settings locked, screen capture and the status bar disabled.
     */
    fun applyFullLockdown(): Boolean {
        var ok = true
        LOCKDOWN_RESTRICTIONS.forEach { ok = setUserRestriction(it, true) && ok }
        ok = setScreenCaptureDisabled(true) && ok
        ok = setStatusBarDisabled(true) && ok
        return setMdmUninstallDisabled(true) && ok
    }

    // ── Device actions ──────────────────────────────────────────────────────

    fun lockNow(): Boolean = write("Lock") { dpm.lockNow(); true }

    fun reboot(): Boolean = write("Reboot") { dpm.reboot(admin); true }

    /** Factory reset. From Android 14 a device owner is refused wipeData and must use wipeDevice. */
    fun wipeData(): Boolean = write("Wipe") {
        runCatching { dpm.wipeData(0) }.onFailure { if (Build.VERSION.SDK_INT >= 34) dpm.wipeDevice(0) else throw it }
        true
    }

    // ── Hardware / system UI ────────────────────────────────────────────────

    fun setCameraDisabled(disabled: Boolean): Boolean =
        write("Camera") { dpm.setCameraDisabled(admin, disabled); true }

    fun isCameraDisabled(): Boolean = read { dpm.getCameraDisabled(admin) }

    fun setScreenCaptureDisabled(disabled: Boolean): Boolean =
        write("Screen capture") { dpm.setScreenCaptureDisabled(admin, disabled); true }

    fun isScreenCaptureDisabled(): Boolean = read { dpm.getScreenCaptureDisabled(admin) }

    fun setStatusBarDisabled(disabled: Boolean): Boolean =
        write("Status bar") { dpm.setStatusBarDisabled(admin, disabled) }

    /** The status bar state can only be read back from Android 14 on. */
    fun isStatusBarDisabled(): Boolean =
        Build.VERSION.SDK_INT >= 34 && read { dpm.isStatusBarDisabled() }

    /** Blocks (or allows) uninstalling this MDM; the baseline keeps the choice. */
    fun setMdmUninstallDisabled(disabled: Boolean): Boolean {
        prefs.edit().putBoolean(KEY_SELF_PROTECT, disabled).apply()
        return write("Uninstall protection") { dpm.setUninstallBlocked(admin, context.packageName, disabled); true }
    }

    fun isMdmUninstallDisabled(): Boolean = read { dpm.isUninstallBlocked(admin, context.packageName) }

    // ── Apps ────────────────────────────────────────────────────────────────

    fun setAppHidden(pkg: String, hidden: Boolean): Boolean =
        write("Hide $pkg") { dpm.setApplicationHidden(admin, pkg, hidden) }

    /** The system reports a package that isn't on the phone as hidden; only an installed one counts. */
    fun isAppHidden(pkg: String): Boolean = read {
        context.packageManager.getPackageInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES)
        dpm.isApplicationHidden(admin, pkg)
    }

    fun setAppSuspended(pkg: String, suspended: Boolean): Boolean =
        write("Suspend $pkg") { dpm.setPackagesSuspended(admin, arrayOf(pkg), suspended).isEmpty() }

    fun isAppSuspended(pkg: String): Boolean = read { dpm.isPackageSuspended(admin, pkg) }

    fun setPlayStoreHidden(hidden: Boolean): Boolean = setAppHidden(PLAY_STORE_PACKAGE, hidden)

    fun isPlayStoreDisabled(): Boolean = isAppHidden(PLAY_STORE_PACKAGE)

    /** Hides every known browser; true when at least one installed browser changed. */
    fun setBrowsersHidden(hidden: Boolean): Boolean =
        BROWSER_PACKAGES.map { setAppHidden(it, hidden) }.any { it }

    fun areBrowsersDisabled(): Boolean = BROWSER_PACKAGES.any { isAppHidden(it) }

    /** Hiding the WebView provider stops web pages inside every app. */
    fun setWebViewDisabled(disabled: Boolean): Boolean =
        WEBVIEW_PACKAGES.map { setAppHidden(it, disabled) }.any { it }

    fun setLockTaskPackages(packages: Array<String>): Boolean =
        write("Lock task") { dpm.setLockTaskPackages(admin, packages); true }

    // ── Private DNS (Android 10+) ───────────────────────────────────────────

    /** Points private DNS at [host]. Slow (the host is probed): call it off the main thread. */
    fun setPrivateDns(host: String): Boolean = Build.VERSION.SDK_INT >= 29 && write("Private DNS") {
        dpm.setGlobalPrivateDnsModeSpecifiedHost(admin, host) == DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR
    }

    /** Back to "Automatic", so plain DNS (and the filter) is used again. */
    fun clearPrivateDns(): Boolean = Build.VERSION.SDK_INT >= 29 && write("Private DNS") {
        dpm.setGlobalPrivateDnsModeOpportunistic(admin) == DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR
    }

    /** The host private DNS is set to, or null when it isn't set to one. */
    fun getPrivateDnsHost(): String? =
        if (Build.VERSION.SDK_INT >= 29) runCatching { dpm.getGlobalPrivateDnsHost(admin) }.getOrNull() else null

    companion object {
        private const val TAG = "DevicePolicyHelper"
        private const val PREFS = "mdm_policy_helper"
        private const val KEY_SELF_PROTECT = "self_uninstall_protect"

        const val PLAY_STORE_PACKAGE = "com.android.vending"

        val BROWSER_PACKAGES = listOf(
            "com.android.chrome", "com.chrome.beta", "org.mozilla.firefox", "org.mozilla.focus",
            "com.sec.android.app.sbrowser", "com.microsoft.emmx", "com.opera.browser",
            "com.opera.mini.native", "com.brave.browser", "com.duckduckgo.mobile.android",
            "com.vivaldi.browser", "com.kiwibrowser.browser", "com.UCMobile.intl",
            "com.mi.globalbrowser", "com.huawei.browser", "com.android.browser"
        )

        /** WebView providers. */
        val WEBVIEW_PACKAGES = listOf(
            "com.google.android.webview", "com.android.webview", "com.google.android.webview.beta"
        )

        val LOCKDOWN_RESTRICTIONS = listOf(
            UserManager.DISALLOW_SAFE_BOOT, UserManager.DISALLOW_FACTORY_RESET,
            UserManager.DISALLOW_DEBUGGING_FEATURES, UserManager.DISALLOW_ADD_USER,
            UserManager.DISALLOW_USER_SWITCH, UserManager.DISALLOW_INSTALL_APPS,
            UserManager.DISALLOW_UNINSTALL_APPS, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
            UserManager.DISALLOW_CONFIG_WIFI, UserManager.DISALLOW_CONFIG_BLUETOOTH,
            UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS
        )

        @Volatile private var instance: DevicePolicyHelper? = null

        fun getInstance(context: Context): DevicePolicyHelper =
            instance?.takeIf { it.context === context.applicationContext } ?: synchronized(this) {
                instance?.takeIf { it.context === context.applicationContext } ?: DevicePolicyHelper(context.applicationContext).also { instance = it }
            }
    }
}
