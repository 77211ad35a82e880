/*
 * Reads battery, storage and network figures from Android system services and shows each as a card
 * of label and value rows. The three readers return plain lists of pairs. They are computed during
 * composition and cached under a tick counter that the ON_RESUME effect increments, so returning
 * to the screen refreshes every card at once. Nothing is observed live: a change while the screen
 * stays resumed only appears after the next resume. Each reader falls back to a single row when
 * its source gives nothing.
 */
package com.core.mdm.ui.telemetry

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.StatFs
import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.BatteryStd
import androidx.compose.material.icons.outlined.NetworkCheck
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.core.mdm.ui.dashboard.PolicyCard
import com.core.mdm.ui.theme.LocalAppColors
import com.core.mdm.ui.theme.siteBackground

/**
 * Device details: battery, storage and network, read once per resume.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TelemetryScreen(onNavigateBack: () -> Unit) {
    val c = LocalAppColors.current
    val cx = LocalContext.current
    // Bumped on each resume so the readings below are taken again.
    var tick by remember { mutableIntStateOf(0) }
    // The effect also fires for the resume that follows entering the screen. Tick then goes from 0
    // to 1 just after the first composition, so the readings are taken twice on entry.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { tick++ }
    // All three readers share the tick key, so they always refresh together. They run on the
    // composition thread.
    val battery = remember(tick) { battery(cx) }
    val storage = remember(tick) { storage(cx) }
    val network = remember(tick) { network(cx) }

    Scaffold(
        modifier = Modifier.siteBackground(),
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets.safeDrawing,
        topBar = {
            TopAppBar(
                title = { Text("Device Details", color = c.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = c.textPrimary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = c.navyLight),
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Card order is fixed: battery, storage, network. Each card only lays out its reader's
            // rows.
            PolicyCard(icon = Icons.Outlined.BatteryStd, title = "Battery", color = c.green) { Rows(battery) }
            PolicyCard(icon = Icons.Outlined.Storage, title = "Storage", color = c.cyan) { Rows(storage) }
            PolicyCard(icon = Icons.Outlined.NetworkCheck, title = "Network", color = c.purple) { Rows(network) }
        }
    }
}

/**
 * Lays out label and value pairs in list order, label at the left and value at the right. An empty
 * list gives an empty padded column.
 */
@Composable
private fun Rows(rows: List<Pair<String, String>>) {
    val c = LocalAppColors.current
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        rows.forEach { (label, value) ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(label, color = c.textSecondary, fontSize = 14.sp)
                Text(value, color = c.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Level, charging state and temperature from the sticky battery broadcast. */
private fun battery(cx: Context): List<Pair<String, String>> {
    // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED only returns the last
    // broadcast and registers nothing. If there has been none, the card shows a single Unknown
    // level row.
    val i: Intent = cx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        ?: return listOf("Level" to "Unknown")
    // -1 marks a missing level, so the row shows Unknown rather than a negative percentage.
    val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    // Defaults to 100. A scale of 0 is caught below so it never divides by zero.
    val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
    val status = i.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
    // 0 means not plugged in. That falls through to a plain Yes if the status still says charging
    // or full.
    val plugged = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
    // A full battery counts as charging, so a device at 100% on its charger still shows Yes with
    // the source.
    val charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
    // Integer maths drops fractions: level 37 of scale 50 gives 3700 / 50 = 74%, and 2 of 3 gives
    // 66%. A missing temperature extra shows as 0.0 °C. A reading of 287 shows as 28.7 °C.
    return listOf(
        "Level" to if (level >= 0 && scale > 0) "${level * 100 / scale}%" else "Unknown",
        "Charging" to when {
            // Checked first, so the plug type is only reported while charging or full.
            !charging -> "No"
            plugged == BatteryManager.BATTERY_PLUGGED_AC -> "Yes (AC)"
            plugged == BatteryManager.BATTERY_PLUGGED_USB -> "Yes (USB)"
            plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS -> "Yes (wireless)"
            else -> "Yes"
        },
        // The extra is in tenths of a degree Celsius.
        "Temperature" to "%.1f °C".format(i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f),
    )
}

/** Free and total space of the partition holding the app's data. */
private fun storage(cx: Context): List<Pair<String, String>> {
    // StatFs on dataDir measures the partition holding the app's private data, not shared storage.
    // availableBytes counts only what apps may use, so it can be below the partition's raw free
    // space.
    val fs = StatFs(cx.dataDir.path)
    return listOf(
        "Free" to Formatter.formatFileSize(cx, fs.availableBytes),
        "Total" to Formatter.formatFileSize(cx, fs.totalBytes),
    )
}

/** Whether the active network is connected, and over which transport. */
private fun network(cx: Context): List<Pair<String, String>> {
    // Reading the active network requires the ACCESS_NETWORK_STATE permission.
    val cm = cx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // No active network and no capabilities for it both end in a single Offline row.
    val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        ?: return listOf("Status" to "Offline")
    // The first match wins, so a network listing both Wi-Fi and cellular reports Wi-Fi. VPN is
    // checked separately below, so a VPN network that also lists Wi-Fi shows Type Wi-Fi and VPN
    // Active.
    val transport = when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile data"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "Bluetooth"
        else -> "Other"
    }
    // Online needs the system's VALIDATED capability, meaning internet access was verified. A
    // connected but unverified network, such as one behind a captive portal, shows the middle
    // message.
    return listOf(
        "Status" to if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) "Online" else "Connected, no internet",
        "Type" to transport,
        "VPN" to if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) "Active" else "Off",
    )
}
