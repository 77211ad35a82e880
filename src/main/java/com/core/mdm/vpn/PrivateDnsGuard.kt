/*
 * Works out whether private DNS is steering lookups away from the VPN tunnel and, when it is,
 * resets it through the device policy helper. isBypassing checks the global mode setting first and
 * then the link properties of every network. turnOffIfBypassing runs that check before touching
 * policy and acts only when the app is Device Owner. Neither function keeps state, so callers can
 * run them as often as they like.
 */
package com.core.mdm.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.util.Log

import com.core.mdm.policy.DevicePolicyHelper

/**
 * Private DNS (DNS-over-TLS) makes the OS send DNS queries straight to
 * that server, ignoring the DNS servers handed out by our VPN tunnel \u2014
 * so the VPN never sees the lookup and can't enforce the filter on it.
 *
 * On a managed device we switch it back to "Automatic", which makes plain
 * DNS (and therefore our filter) win again. This file answers "is private
 * DNS currently breaking filtering?" and "can we fix it right now?"
 * without any UI decisions.
 */
object PrivateDnsGuard {

    private const val TAG = "PrivateDnsGuard"

    /**
     * True when private DNS is configured to point at a specific hostname,
     * or when any network currently reports a private DNS server name.
     * Errors while reading either source count as "not bypassing".
     */
    fun isBypassing(context: Context): Boolean {
        // Private DNS arrived with Android 9 (P), so on older releases there is nothing to bypass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false

        // runCatching turns a failed settings read into null, which then simply fails the hostname
        // comparison below.
        val mode = runCatching {
            Settings.Global.getString(context.contentResolver, "private_dns_mode")
        }.getOrNull()

        // Only the explicit hostname mode returns early; any other value, or null, falls through
        // to the per-network check.
        if (mode == "hostname") return true

        return runCatching {
            val cm = context.getSystemService(ConnectivityManager::class.java)!!
            // A single network with a non-null private DNS server name is enough, even when the
            // mode read above was not hostname.
            cm.allNetworks.any { cm.getLinkProperties(it)?.privateDnsServerName != null }
        }.getOrDefault(false)
    }

    /**
     * If private DNS is in a bypassing mode and we have the Device Owner
     * rights to change it, switch it back so lookups flow through our VPN
     * again. Only logs a warning if we're not Device Owner on this device.
     *
     * @return true if lookups go through the filter after this call
     *         (either they always did, or we just fixed it); false if private
     *         DNS is still bypassing because we couldn't change it.
     */
    fun turnOffIfBypassing(context: Context): Boolean {
        if (!isBypassing(context)) return true

        val dpm = DevicePolicyHelper.getInstance(context)
        // The check order means policy is only consulted after a bypass was seen, so non-bypassing
        // devices never touch the helper.
        if (!dpm.isDeviceOwner()) {
            Log.w(TAG, "Private DNS is set to a hostname and we're not Device Owner — lookups bypass the filter")
            return false
        }

        dpm.clearPrivateDns()
        Log.i(TAG, "Private DNS set back to Automatic so lookups go through the filter")
        return true
    }
}
