/*
 * Reads whether this app's own GET_USAGE_STATS app-op is allowed, through AppOpsManager; no usage
 * figures are read here.
 */
package com.core.mdm.service

import android.app.AppOpsManager
import android.content.Context
import android.os.Process

/** Access to the per-app usage figures, which need the "usage access" special permission. */
object UsageStatsCollector {

    /** True when usage access (GET_USAGE_STATS app-op) is allowed for this app. */
    fun hasPermission(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        @Suppress("DEPRECATION")
        val mode = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName
        )
        // Only MODE_ALLOWED counts, so MODE_DEFAULT and every other mode give false.
        return mode == AppOpsManager.MODE_ALLOWED
    }
}
