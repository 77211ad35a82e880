/*
 * Lists the device's launchable apps, except this app, as maps of package, label, system flag,
 * blocked state and hidden state, sorted by lowercase label. The blocked state comes from
 * AppBlocker's stored suspended set, and the hidden state comes from DevicePolicyHelper for each
 * package.
 */
package com.core.mdm.policy

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

object AppInventory {

    /**
     * Liste des applis lançables de l'appareil (hors la nôtre) : paquet,
     * label, nature système, état bloqué/masqué (triées par label).
     */
    fun collect(context: Context): List<Map<String, Any>> {
        val pm = context.packageManager
        val dpc = DevicePolicyHelper.getInstance(context)
        // Read once from the stored set, so blocked reflects the last apply and not a live system
        // query.
        val blocked = AppBlocker.blockedPackages(context)

        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
        // These flags also match uninstalled-but-kept packages and disabled components, so hidden
        // apps can still be listed.
        val flags = PackageManager.MATCH_UNINSTALLED_PACKAGES or
            PackageManager.MATCH_DISABLED_COMPONENTS

        // Several launcher activities of one package become a single entry, and system is true
        // only for preinstalled apps that have never been updated.
        @Suppress("DEPRECATION", "QueryPermissionsNeededError")
        return pm.queryIntentActivities(intent, flags)
            .map { it.activityInfo.applicationInfo }
            .distinctBy { it.packageName }
            .filter { it.packageName != context.packageName }
            .map { app ->
                mapOf<String, Any>(
                    "pkg" to app.packageName,
                    "label" to app.loadLabel(pm).toString(),
                    "system" to (
                        (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0 &&
                            (app.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
                        ),
                    "blocked" to (app.packageName in blocked),
                    "hidden" to dpc.isAppHidden(app.packageName)
                )
            }
            .sortedBy { (it["label"] as String).lowercase() }
    }
}
