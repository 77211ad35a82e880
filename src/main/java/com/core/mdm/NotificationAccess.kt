package com.core.mdm

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

/**
 * Posting notifications needs POST_NOTIFICATIONS, which is a runtime permission on Android 13+.
 *
 * When the app is the Device Owner it pre-grants the permission itself; on pre-13 devices there
 * is no runtime permission, so all of this is a no-op.
 */
object NotificationAccess {

    /** True when the app can post notifications. Always true below Android 13. */
    fun isGranted(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 33) {
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else true

    /**
     * Pre-grant POST_NOTIFICATIONS as the Device Owner, then report whether it is granted.
     */
    fun grantAsOwner(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < 33) return true

        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Only a Device Owner may set grant states; any other app just reports the current state.
        if (!dpm.isDeviceOwnerApp(context.packageName)) return isGranted(context)

        // A failed grant is logged, not thrown, so application startup carries on.
        runCatching {
            dpm.setPermissionGrantState(
                ComponentName(context, MdmDeviceAdmin::class.java),
                context.packageName,
                Manifest.permission.POST_NOTIFICATIONS,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            )
        }.onFailure { Log.w("NotificationAccess", "Couldn't grant notifications: ${it.message}") }

        // Re-checked rather than assumed, since the grant may have failed or not taken effect.
        return isGranted(context)
    }
}
