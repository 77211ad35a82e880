/*
 * Shows the devices from the view model's devices flow as cards, each with one alarm button whose
 * action and colour depend on that device's alarmOn flag. The screen keeps no state of its own. A
 * tap calls stopAlarm or soundAlarm with the device id. The list recomposes when the flow emits
 * the updated devices, which flips the button.
 */
package com.core.mdm.ui.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.core.mdm.ui.dashboard.PolicyCard
import com.core.mdm.ui.theme.LocalAppColors
import com.core.mdm.ui.theme.siteBackground

/**
 * Lists the account's devices, each with a button that sounds its alarm, or stops it while it
 * rings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RemoteControlScreen(onNavigateBack: () -> Unit, model: RemoteControlViewModel = viewModel()) {
    val c = LocalAppColors.current
    // Collected with lifecycle awareness, so the flow is only observed while the screen is at
    // least started. Each emission recomposes the list and the button labels.
    val devices by model.devices.collectAsStateWithLifecycle()

    Scaffold(
        modifier = Modifier.siteBackground(),
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets.safeDrawing,
        topBar = {
            TopAppBar(
                title = { Text("Remote Control", color = c.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = c.textPrimary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = c.navyLight),
            )
        },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The empty message is an extra item, so the trailing item added last still follows
            // it. Once any device is present, the message is not shown.
            if (devices.isEmpty()) item {
                Text("No devices on this account yet.", color = c.textSecondary, fontSize = 14.sp)
            }
            // Keyed by device id, so cards keep their identity when the list reorders. Ids must be
            // unique, since LazyColumn rejects duplicate keys.
            items(devices, key = { it.id }) { d ->
                PolicyCard(icon = Icons.Outlined.PhoneAndroid, title = d.name.ifBlank { d.model }, color = c.red) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The card title falls back to the model when the name is blank, so an
                        // unnamed device shows its model both as title and on this line.
                        Text(d.model, color = c.textSecondary, fontSize = 13.sp)
                        // The button follows the state the model last emitted. While alarmOn is
                        // true, a tap calls stopAlarm and the button takes the secondary text
                        // colour. Otherwise it calls soundAlarm and is red. The label lambda is
                        // chosen by the same flag.
                        Button(
                            onClick = { if (d.alarmOn) model.stopAlarm(d.id) else model.soundAlarm(d.id) },
                            colors = ButtonDefaults.buttonColors(containerColor = if (d.alarmOn) c.textSecondary else c.red),
                            modifier = Modifier.fillMaxWidth(),
                            content = if (d.alarmOn) ComposableSingletonsRemoteControlScreenKt.stopAlarmLabel
                            else ComposableSingletonsRemoteControlScreenKt.soundAlarmLabel,
                        )
                    }
                }
            }
            // Always added last, after the device cards or the empty message.
            item(content = ComposableSingletonsRemoteControlScreenKt.bottomSpacer)
        }
    }
}
