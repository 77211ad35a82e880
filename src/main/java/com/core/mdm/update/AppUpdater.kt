package com.core.mdm.update

import android.content.Context
import android.util.Log
import com.core.mdm.installer.SelfUpdateService
import com.core.mdm.policy.DevicePolicyHelper

/**
 * Checks the latest release for a newer build and, if found,
 * hands it to [SelfUpdateService] to install.
 *
 * Requires Device Owner (silent install). Throttled so we don't hammer the API.
 */
object AppUpdater {

    private const val TAG = "AppUpdater"
    private const val PREFS = "mdm_updater"
    private const val KEY_LAST_CHECK = "last_check"
    // Don't re-check more often than this (unless forced).
    private const val CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L
    const val REPO = ""

    sealed class Result {
        object UpToDate : Result()
        data class Installing(val version: String) : Result()
        data class Failed(val reason: String) : Result()
    }

    /**
     * @param force bypass the throttle.
     */
    suspend fun checkAndInstall(context: Context, force: Boolean = false): Result {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (!force && now - prefs.getLong(KEY_LAST_CHECK, 0L) < CHECK_INTERVAL_MS) {
            return Result.UpToDate
        }
        prefs.edit().putLong(KEY_LAST_CHECK, now).apply()

        val dpm = DevicePolicyHelper.getInstance(context)
        if (!dpm.isDeviceOwner()) {
            return Result.Failed("Silent updates need Device Owner")
        }

        return try {
            val release = GitHubReleases.latestApk(REPO, "release") ?: return Result.UpToDate
            val latest = release.tag.removePrefix("")
            val current = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
            if (!isNewer(latest, current)) {
                Result.UpToDate
            } else {
                Log.i(TAG, "Release $latest is newer than $current — updating")
                SelfUpdateService.start(context, release.url, latest)
                Result.Installing(latest)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Update check failed: ${e.message}")
            Result.Failed(e.message ?: "Update check failed")
        }
    }

    /**
     * True iff [candidate] is strictly newer than [current]. Components are compared
     * numerically in order; non-numeric or missing components count as 0.
     */
    fun isNewer(candidate: String, current: String): Boolean {
        val c = candidate.split(*charArrayOf('.')).map { it.toIntOrNull() ?: 0 }
        val k = current.split(*charArrayOf('.')).map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(c.size, k.size)) {
            val a = c.getOrElse(i) { 0 }
            val b = k.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        return false
    }
}
