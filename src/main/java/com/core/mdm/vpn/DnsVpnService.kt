/*
 * Runs a foreground VPN whose interface holds one IPv4 and one IPv6 host address and routes only
 * the two virtual DNS server addresses, so only traffic to those servers enters the tunnel.
 * onStartCommand either tears the tunnel down or brings it up. startTunnel establishes the
 * interface and hands its descriptor to a DnsTunnel, together with the filter, a lambda that reads
 * the upstream DNS from BlocklistRepository, and networkDns for the DNS servers of the non-VPN
 * networks. The tun and tunnel fields are the shared state. stopTunnel clears both and reports the
 * filter as stopped through FilterSettings, which startTunnel had set to running.
 */
package com.core.mdm.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import java.net.InetAddress

/**
 * Foreground [VpnService] whose tunnel carries only DNS: the interface routes just the virtual
 * DNS server's address, and [DnsTunnel] answers every query read from it through [DnsFilter].
 *
 * Started with [ACTION_START] (see [DnsFilterLauncher]); [ACTION_STOP] or [onDestroy] takes the
 * tunnel down.
 */
class DnsVpnService : VpnService() {

    /**
     * Set together by startTunnel only after establish succeeds, and cleared together by
     * stopTunnel. A null tunnel is what lets a later start command build a new one.
     */
    private var tun: ParcelFileDescriptor? = null
    private var tunnel: DnsTunnel? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop intent returns START_NOT_STICKY, so the system does not restart the service after
        // stopSelf. Every other intent goes on to start, including the null intent that a sticky
        // restart delivers.
        if (intent?.action == ACTION_STOP) {
            stopTunnel()
            stopSelf()
            return START_NOT_STICKY
        }
        // startForeground runs on every start command, before the tunnel check, so repeated starts
        // keep the notification. The null check stops a second start from opening a second
        // interface.
        startForeground(NOTIFICATION_ID, notification())
        if (tunnel == null) startTunnel()
        return START_STICKY
    }

    private fun startTunnel() {
        // Private DNS would send lookups past the tunnel; switch it back before the tunnel is up.
        PrivateDnsGuard.turnOffIfBypassing(this)
        val repo = BlocklistRepository.getInstance(this)
        // Each address family gets a host address, a single host route to its DNS server, and that
        // server as the resolver. Destinations other than the two servers are not routed into the
        // interface.
        val iface = Builder()
            .setSession(SESSION)
            .setMtu(MTU)
            .addAddress(ADDRESS_V4, 32)
            .addRoute(DNS_V4, 32)
            .addDnsServer(DNS_V4)
            .addAddress(ADDRESS_V6, 128)
            .addRoute(DNS_V6, 128)
            .addDnsServer(DNS_V6)
            .establish()
        if (iface == null) {
            // No VPN consent (any more): nothing to run.
            Log.w(TAG, "VPN interface could not be established")
            stopSelf()
            return
        }
        tun = iface
        // The upstream lambda reads the repository on each call, so a changed upstream takes
        // effect without restarting the tunnel.
        tunnel = DnsTunnel(
            service = this,
            tun = iface,
            filter = DnsFilter.getInstance(this),
            upstream = { repo.upstreamDns },
            networkDns = ::networkDns,
            mtu = MTU,
        ).also { it.start() }
        FilterSettings.getInstance(this).setFilterRunning(true)
        Log.i(TAG, "DNS filter tunnel up")
    }

    /** DNS servers of every non-VPN network, with their network, for the tunnel's fallback. */
    private fun networkDns(): List<Pair<Network, InetAddress>> {
        // A missing ConnectivityManager gives an empty list. Networks with null capabilities are
        // dropped as well, because null == false is false. Only networks known to lack the VPN
        // transport, which excludes this tunnel, contribute their DNS servers, each paired with
        // its network.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return emptyList()
        @Suppress("DEPRECATION")
        return cm.allNetworks
            .filter { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == false }
            .flatMap { network -> cm.getLinkProperties(network)?.dnsServers.orEmpty().map { network to it } }
    }

    private fun stopTunnel() {
        // The tunnel stops before its descriptor closes. runCatching swallows a close failure, so
        // the running flag is still cleared and the notification removed. A second call finds both
        // fields null and only repeats the flag update and stopForeground.
        tunnel?.stop()
        tunnel = null
        runCatching { tun?.close() }
        tun = null
        FilterSettings.getInstance(this).setFilterRunning(false)
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    override fun onDestroy() {
        stopTunnel()
        super.onDestroy()
    }

    private fun notification(): Notification {
        // The channel is created each time a notification is built. IMPORTANCE_LOW keeps the
        // ongoing notification from making a sound.
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Content filter", NotificationManager.IMPORTANCE_LOW)
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("Content filter is on")
            .setContentText("Web lookups are checked against your blocklists")
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "DnsVpnService"
        const val ACTION_START = "com.core.mdm.vpn.START"
        const val ACTION_STOP = "com.core.mdm.vpn.STOP"

        private const val SESSION = "CORE MDM filter"
        private const val CHANNEL_ID = "dns_filter"
        private const val NOTIFICATION_ID = 53
        private const val MTU = 1500

        // Private addresses inside the tunnel only: this device's end and the virtual DNS server.
        private const val ADDRESS_V4 = "10.53.0.1"
        private const val DNS_V4 = "10.53.0.2"
        private const val ADDRESS_V6 = "fd53::1"
        private const val DNS_V6 = "fd53::2"
    }
}
