package com.core.mdm.firebase

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.util.Log
import com.core.mdm.MdmDeviceAdmin
import com.core.mdm.UninstallFlag
import com.core.mdm.installer.SilentInstaller
import com.core.mdm.policy.AppBlocker
import com.core.mdm.ws.WsCommandClient
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs once this device's document is deleted ("Remove MDM"): lifts the enforced policies,
 * clears Device Owner and Device Admin, signs out and uninstalls this app.
 */
object DeviceRemoval {

    private const val TAG = "DeviceRemoval"

    fun handle(context: Context) {
        val ctx = context.applicationContext
        UninstallFlag.pending = true
        DeviceRegistry.stop()
        WsCommandClient.stop()

        // Lifted while still Device Owner: suspended and hidden apps need it to be released.
        AppBlocker.apply(ctx, emptyMap())
        LocalSettingsSync.apply(ctx, mapOf(LocalSettingsSync.HIDDEN_PACKAGES to emptyList<String>()))

        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(ctx, MdmDeviceAdmin::class.java)
        runCatching {
            @Suppress("DEPRECATION")
            if (dpm.isDeviceOwnerApp(ctx.packageName)) dpm.clearDeviceOwnerApp(ctx.packageName)
            if (dpm.isAdminActive(admin)) dpm.removeActiveAdmin(admin)
        }.onFailure { Log.w(TAG, "Couldn't release device admin: ${it.message}") }

        Firebase.auth.signOut()
        // Without Device Owner the system asks the user to confirm (see InstallerReceiver).
        CoroutineScope(Dispatchers.IO).launch {
            SilentInstaller(ctx).uninstallPackage(ctx.packageName)
                .onFailure { Log.w(TAG, "Uninstall failed: ${it.message}") }
        }
    }
}
