package com.core.mdm.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * One place that decides when the tunnel may be restarted. It never restarts when the filter is
 * switched off in the settings, and never when the VPN permission is missing.
 */
object DnsFilterLauncher {

    private const val TAG = "DnsFilterLauncher"

    /** Bring the tunnel up if the filter is enabled and VPN permission is granted. Returns true if a restart came. */
    fun startIfEnabled(context: Context): Boolean {
        if (!FilterSettings.getInstance(context).enabled) return false
        // VpnService.prepare returns an Intent while user consent is still needed and null once it
        // is granted, so non-null means the tunnel cannot be established.
        if (VpnService.prepare(context) != null) {
            Log.w(TAG, "Filter is on but VPN permission is missing — open the app to switch it on again")
            return false
        }
        // Using startForegroundService allows the start from the background on newer Android; the
        // service must then call startForeground promptly.
        ContextCompat.startForegroundService(
            context,
            Intent(context, DnsVpnService::class.java).setAction("com.core.mdm.vpn.START")
        )
        Log.i(TAG, "DNS filter restarted")
        return true
    }

    /** Take the tunnel down; the service stops itself on [DnsVpnService.ACTION_STOP]. */
    fun stop(context: Context) {
        context.startService(Intent(context, DnsVpnService::class.java).setAction(DnsVpnService.ACTION_STOP))
    }
}
