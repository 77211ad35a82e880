/*
 * Shows the parental-controls settings and draws everything from ParentalViewModel's state flow.
 * Each toggle calls a setter on the model, and the screen redraws from whatever state the model
 * then publishes. The two time rows edit nothing themselves. They only set the local pickingStart
 * flag, which opens one time-picker dialog seeded from the stored time string through
 * ScreenTimeScheduler.parse. On confirm, that dialog writes the choice back as a string built by
 * ScreenTimeScheduler.format. Snackbar text takes the same path: the model puts it in its state
 * and the screen clears it after showing it.
 */
package com.core.mdm.ui.parental

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Sms
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.core.mdm.policy.ScreenTimeScheduler
import com.core.mdm.ui.dashboard.PolicyCard
import com.core.mdm.ui.dashboard.PolicyDivider
import com.core.mdm.ui.dashboard.PolicyToggleRow
import com.core.mdm.ui.theme.LocalAppColors
import com.core.mdm.ui.theme.siteBackground

/**
 * Parental controls: the daily screen-time window and the email and SMS blocks. Every change goes
 * through ParentalViewModel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ParentalScreen(
    onNavigateBack: () -> Unit,
    model: ParentalViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED. Changes made
    // while it is hidden are picked up as the latest value when it returns.
    val state by model.state.collectAsStateWithLifecycle()
    // Remembered, so the same host, and any snackbar it is showing, survives recomposition.
    val snackbarHost = remember { SnackbarHostState() }
    val c = LocalAppColors.current
    // Which end of the window the time picker edits: true for the start, false for the end.
    var pickingStart by remember { mutableStateOf<Boolean?>(null) }

    // The message is cleared only after the snackbar is gone, so each one is shown once.
    LaunchedEffect(state.snackbar) {
        // A null message does nothing, and the effect reruns only when the message value itself
        // changes.
        state.snackbar?.let { msg ->
            snackbarHost.showSnackbar(msg)
            model.clearSnackbar()
        }
    }

    // Both branches below apply the Scaffold's padding. That padding carries the safe-drawing
    // insets and the top bar's height, so content never slides under the app bar or the system
    // bars.
    Scaffold(
        modifier = Modifier.siteBackground(),
        topBar = {
            TopAppBar(
                title = titleRow,
                navigationIcon = { IconButton(onClick = onNavigateBack, content = backIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = c.navyLight),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHost, snackbar = parentalSnackbar) },
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { padding ->
        if (state.isLoading) {
            // While isLoading is true only a centred spinner is drawn, so no toggle or time row
            // can be seen or tapped.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = c.cyan)
            }
        } else Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Turning the schedule off neither hides nor disables the time rows, so start and end
            // stay editable in both states.
            PolicyCard(Icons.Outlined.Schedule, "Screen Time", c.cyan) {
                // The row gets the current flag and a reference to the model's setter. After a
                // tap, what it shows comes back through the model's state, not from the row.
                PolicyToggleRow(
                    Icons.Outlined.Schedule,
                    "Screen time schedule",
                    "Locks the device at the end time every day",
                    state.screenTimeEnabled,
                    model::setScreenTimeEnabled,
                )
                PolicyDivider()
                // A tap sets pickingStart to true, or to false for the end row, which brings up
                // the dialog block at the end of this function for that end of the window.
                TimeRow("Start", state.screenTimeStart) { pickingStart = true }
                PolicyDivider()
                TimeRow("End", state.screenTimeEnd) { pickingStart = false }
            }
            // The email and SMS blocks are independent switches, and each calls its own setter
            // with the new Boolean.
            PolicyCard(Icons.Outlined.Email, "Messaging", c.purple) {
                PolicyToggleRow(
                    Icons.Outlined.Email,
                    "Block email apps",
                    "Hides the email apps on this device",
                    state.emailBlocked,
                    model::setEmailBlocked,
                )
                PolicyDivider()
                PolicyToggleRow(
                    Icons.Outlined.Sms,
                    "Block SMS",
                    "No text messages can be sent or received",
                    state.smsBlocked,
                    model::setSmsBlocked,
                )
            }
        }
    }

    // This runs only while pickingStart is non-null, so the dialog and its picker state leave
    // composition whenever confirm, cancel or dismiss resets it to null. Because
    // rememberTimePickerState is then forgotten, each opening seeds the picker again from the
    // stored time, not from the last choice, even one that was cancelled.
    pickingStart?.let { start ->
        val (hour, minute) = ScreenTimeScheduler.parse(if (start) state.screenTimeStart else state.screenTimeEnd)
        val picker = rememberTimePickerState(initialHour = hour, initialMinute = minute, is24Hour = true)
        // Tapping outside and pressing Cancel both only clear pickingStart. Nothing reaches the
        // model unless the confirm button is pressed, and that calls exactly one of the two
        // setters.
        AlertDialog(
            onDismissRequest = { pickingStart = null },
            containerColor = c.panel,
            title = { Text(if (start) "Start time" else "End time", color = c.textPrimary) },
            text = { TimePicker(state = picker) },
            confirmButton = {
                Button(
                    onClick = {
                        val hhmm = ScreenTimeScheduler.format(picker.hour, picker.minute)
                        if (start) model.setScreenTimeStart(hhmm) else model.setScreenTimeEnd(hhmm)
                        pickingStart = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = c.cyan),
                    content = setButtonLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { pickingStart = null }) { Text("Cancel", color = c.textSecondary) }
            },
        )
    }
}

/** One end of the screen-time window; tapping it opens the time picker. */
@Composable
private fun TimeRow(label: String, hhmm: String, onClick: () -> Unit) {
    val c = LocalAppColors.current
    // clickable comes before padding, so the whole row, padding included, is the touch target.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all the spare width, which pushes the time to the row's right
        // edge.
        Text(label, color = c.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(hhmm, color = c.cyan, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
