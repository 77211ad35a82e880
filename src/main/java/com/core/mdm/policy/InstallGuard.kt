package com.core.mdm.policy

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.edit
import com.core.mdm.installer.SilentInstaller
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Installer-allowlist enforcement.
 * Only apps installed by an allowed installer package may stay; anything
 * else that lands on the device after the feature was turned on is hidden
 * and silently uninstalled. The MDM's own package always counts as allowed.
 *
 * Apps present BEFORE the feature first turned on are grandfathered in
 * (timestamp fence by firstInstallTime).
 */
object InstallGuard {
    private const val PREFS = "mdm_install_guard"
    private const val KEY_PREF_ON = "on"
    private const val KEY_PREF_ALLOWED = "allowed"
    private const val KEY_PREF_SINCE = "since"
    private const val TAG = "InstallGuard"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Stores the allowlist config from [policies]; sweeps right away when it is on. */
    fun apply(context: Context, policies: Map<String, Any?>) {
        // A missing or non-Boolean flag reads as off, and non-string entries in the allowlist are
        // dropped.
        val on = policies[KEY_ON] as? Boolean ?: false
        val allowed = (policies[KEY_ALLOWED] as? List<*>)
            ?.filterIsInstance<String>()?.toSet()
            ?: emptySet()
        val prefs = prefs(context)
        val wasOn = prefs.getBoolean(KEY_PREF_ON, false)
        prefs.edit {
            putBoolean(KEY_PREF_ON, on)
            putStringSet(KEY_PREF_ALLOWED, allowed)
            // The fence is stamped only on the off-to-on transition, so re-applying an enabled
            // policy keeps the original cutoff and earlier apps stay grandfathered.
            if (on && !wasOn) {
                putLong(KEY_PREF_SINCE, System.currentTimeMillis())
            }
        }
        // The sweep runs on the IO scope, so apply returns before any package is removed.
        if (on) scope.launch { sweep(context) }
    }

    fun isOn(context: Context): Boolean = prefs(context).getBoolean(KEY_PREF_ON, false)

    /** Scan installed packages and remove the offenders. */
    suspend fun sweep(context: Context) {
        val prefs = prefs(context)
        if (!prefs.getBoolean(KEY_PREF_ON, false)) return
        val dpm = DevicePolicyHelper.getInstance(context)
        if (!dpm.isDeviceOwner()) return // device-owner-only operation
        // Falling back to "now" when no fence is stored grandfathers every package already
        // installed.
        val since = prefs.getLong(KEY_PREF_SINCE, System.currentTimeMillis())
        // The MDM's own package is added here rather than stored, so no policy can remove it from
        // the allowlist.
        val allowed = (prefs.getStringSet(KEY_PREF_ALLOWED, emptySet()) ?: emptySet()) +
            context.packageName
        val pm = context.packageManager
        // If the package query throws, the list is empty and nothing is removed.
        for (pkg in runCatching { pm.getInstalledPackages(0) }.getOrDefault(emptyList())) {
            val name = pkg.packageName
            val info = pkg.applicationInfo ?: continue
            if (name == context.packageName) continue
            // System apps are never swept, whatever their installer.
            if (info.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM != 0) continue
            // Grandfathered: present before enablement.
            if (pkg.firstInstallTime < since) continue
            val installer = installerOf(pm, name)
            // A null installer (unrecorded, or the lookup threw) never matches, so such apps are
            // always removed.
            if (installer != null && installer in allowed) continue
            Log.i(TAG, "Removing $name — installed by ${installer ?: "unknown"}, which isn't allowed")
            // Hide first, then remove.
            dpm.setAppHidden(name, true)
            SilentInstaller(context).uninstallPackage(name)
        }
    }

    fun installerOf(pm: PackageManager, pkg: String): String? =
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Prefer initiator (who asked), fall back to installer.
                val src = pm.getInstallSourceInfo(pkg)
                // On API 30+ the initiating package wins; the installing package is used only when
                // no initiator is recorded.
                src.initiatingPackageName ?: src.installingPackageName
            } else {
                @Suppress("DEPRECATION") pm.getInstallerPackageName(pkg)
            }
        }.getOrNull()

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Policy keys read by [apply]. */
    const val KEY_ON = "installerAllowlistOn"
    const val KEY_ALLOWED = "allowedInstallers"
}
