package com.core.mdm.installer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import com.core.mdm.UninstallFlag

/**
 * Receives the PackageInstaller outcome of [SilentInstaller]'s installs
 * (`com.core.mdm.INSTALL_COMPLETE`) and uninstalls (`com.core.mdm.UNINSTALL_COMPLETE`).
 */
class InstallerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val uninstall = intent.action == ACTION_UNINSTALL_COMPLETE
        val what = if (uninstall) "Uninstall" else "Install"
        val label = intent.getStringExtra("install_label")
            ?: intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME).orEmpty()
        when (status) {
            // Without Device Owner the system asks the user first.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                confirm?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            PackageInstaller.STATUS_SUCCESS -> Log.i(TAG, "$what of $label succeeded")
            else -> {
                Log.w(TAG, "$what of $label failed ($status): " +
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
                // The uninstall is no longer on its way.
                if (uninstall) UninstallFlag.pending = false
            }
        }
    }

    companion object {
        private const val TAG = "InstallerReceiver"
        const val ACTION_UNINSTALL_COMPLETE = "com.core.mdm.UNINSTALL_COMPLETE"
    }
}
