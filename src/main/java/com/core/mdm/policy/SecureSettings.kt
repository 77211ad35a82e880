package com.core.mdm.policy

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log

/**
 * Helpers for writing `Settings.Global` / `Settings.Secure` values that only
 * apply when the app holds `WRITE_SECURE_SETTINGS`.
 *
 * With that permission, the MDM can:
 *   - disable OEM power-saving profiles,
 *   - disable app standby + adaptive battery,
 *   - force "stay awake while charging",
 *   - toggle Developer Options (sets `development_settings_enabled`).
 *
 * Every writer returns whether the write succeeded. All writes are wrapped in
 * try/catch; a failure is logged and reported as false.
 */
object SecureSettings {

    private const val TAG = "SecureSettings"

    /** True if WRITE_SECURE_SETTINGS is currently granted to this package. */
    val isGranted: (Context) -> Boolean = { context ->
        context.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Disable common OEM battery-saving profiles plus app standby and adaptive battery.
     * Returns true only when every gated sub-write succeeded.
     */
    fun applyServiceKeepAlive(context: Context): Boolean {
        // Returns false without trying any write, which callers cannot tell apart from a failed
        // write.
        if (!isGranted(context)) {
            Log.i(TAG, "WRITE_SECURE_SETTINGS not granted — skipping keep-alive settings")
            return false
        }
        var ok = true
        // Low Power Mode off.
        ok = putGlobal(context, "low_power", 0) && ok
        ok = putGlobal(context, "low_power_trigger_level", 0) && ok

        // Samsung power-saving keys.
        val samsungKeys = listOf(
            "super_power_saving",
            "ultra_powersaving_mode",
            "sem_power_saving_mode"
        )
        // These results are ignored, so devices that lack these keys still report success overall.
        samsungKeys.forEach { putGlobal(context, it, 0) }   // best-effort, don't gate ok

        // App-standby + adaptive-battery.
        ok = putGlobal(context, "app_standby_enabled", 0) && ok
        ok = putGlobal(context, "adaptive_battery_management_enabled", 0) && ok
        return ok
    }

    /**
     * `stay_on_while_plugged_in` value:
     *   0 = off, 1 = AC, 2 = USB, 4 = wireless, 7 = all.
     */
    fun setStayAwakeWhileCharging(context: Context, stayAwake: Boolean): Boolean =
        putGlobal(context, "stay_on_while_plugged_in", if (stayAwake) 7 else 0)

    /**
     * Developer Options toggle; only writes the "Developer options enabled" bit.
     */
    fun setDevelopmentSettings(context: Context, enabled: Boolean): Boolean =
        putGlobal(context, "development_settings_enabled", if (enabled) 1 else 0)

    // ── Low-level writers ────────────────────────────────────────────────────

    private fun write(block: () -> Boolean): Boolean = try {
        block()
    } catch (t: Throwable) {
        Log.w(TAG, "Setting write failed: ${t.message}")
        false
    }

    fun putGlobal(context: Context, key: String, value: Int): Boolean = write {
        Settings.Global.putInt(context.contentResolver, key, value)
    }

    fun putGlobal(context: Context, key: String, value: String): Boolean = write {
        Settings.Global.putString(context.contentResolver, key, value)
    }

    fun putSecure(context: Context, key: String, value: Int): Boolean = write {
        Settings.Secure.putInt(context.contentResolver, key, value)
    }

    fun putSecure(context: Context, key: String, value: String): Boolean = write {
        Settings.Secure.putString(context.contentResolver, key, value)
    }

    /**
     * The default covers a missing key, and the catch returns the same default on any other
     * failure, so callers cannot tell the two cases apart.
     */
    fun getGlobal(context: Context, key: String, default: Int = 0): Int = try {
        Settings.Global.getInt(context.contentResolver, key, default)
    } catch (_: Throwable) { default }

    /**
     * Convenience: true if the user has turned on Android's "Background
     * restrictions" for this app (Android 9+); false on older versions or on failure.
     */
    fun isBackgroundRestricted(context: Context): Boolean {
        // ActivityManager.isBackgroundRestricted exists only from API 28 (P).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return try { am.isBackgroundRestricted } catch (_: Throwable) { false }
    }
}
