/*
 * Builds the device-policies screen on DashboardViewModel's state. While loading it shows only a
 * spinner, and afterwards a scrolling column of cards for app installation, the anti-bypass
 * switches and private DNS, followed by the full-lockdown button. The sections take the State
 * holder itself, not a snapshot, so each reads the current value as it composes. Every tap goes
 * straight to a view model call. The lockdown button only opens a confirmation dialog kept in
 * local state, and applyFullLockdown runs only from that dialog's Apply. Snackbar messages come
 * from the state and are cleared once shown.
 */
package com.core.mdm.ui.policies

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddModerator
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.GroupAdd
import androidx.compose.material.icons.outlined.NoPhotography
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.ScreenshotMonitor
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.SwitchAccount
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.core.mdm.ui.dashboard.DashboardUiState
import com.core.mdm.ui.dashboard.DashboardViewModel
import com.core.mdm.ui.dashboard.PolicyCard
import com.core.mdm.ui.dashboard.PolicyDivider
import com.core.mdm.ui.dashboard.PolicyToggleRow
import com.core.mdm.ui.dashboard.mdmTextFieldColors
import com.core.mdm.ui.theme.LocalAppColors
import com.core.mdm.ui.theme.siteBackground

/**
 * A short alias for the shared composable lambdas, which keeps the slot arguments below readable.
 */
private typealias Singletons = ComposableSingletonsPoliciesScreenKt

/**
 * Device policies: app installation, the anti-bypass switches, full lockdown and private DNS.
 * Every switch sets the device policy and shows the state read back from it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PoliciesScreen(
    onNavigateBack: () -> Unit,
    onNavigateToApps: () -> Unit = {},
    viewModel: DashboardViewModel = viewModel(),
) {
    val c = LocalAppColors.current
    // The State holder is kept rather than unwrapped, because the section composables take it and
    // read .value themselves.
    val state = viewModel.state.collectAsStateWithLifecycle()
    val snackbarHost = remember { SnackbarHostState() }
    // Held with plain remember, so an open dialog is not restored after the activity is recreated.
    var showLockdownDialog by remember { mutableStateOf(false) }

    // A message equal to the one already showing doesn't change the key, so it isn't shown a
    // second time.
    LaunchedEffect(state.value.snackbarMessage) {
        state.value.snackbarMessage?.let { msg ->
            snackbarHost.showSnackbar(msg)
            viewModel.clearSnackbar()
        }
    }

    // This top bar is transparent, unlike the parental and PIN screens' navyLight bars, so the
    // site background shows behind it.
    Scaffold(
        modifier = Modifier.siteBackground(),
        topBar = {
            TopAppBar(
                title = Singletons.titleContent,
                navigationIcon = { IconButton(onClick = onNavigateBack, content = Singletons.backIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHost, snackbar = Singletons.snackbar) },
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { padding ->
        if (state.value.isLoading) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = c.cyan)
            }
            // Returns early from the content lambda, so the policy column isn't composed at all
            // and no switch can be tapped while loading.
            return@Scaffold
        }
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // onNavigateToApps defaults to an empty lambda, so when a caller passes nothing, this
            // card receives a callback that does nothing.
            PolicyCard(Icons.Outlined.Apps, "App Installation", c.cyan) {
                PolicyCardContent(viewModel, state, onNavigateToApps)
            }
            PolicyCard(Icons.Outlined.Security, "Anti-Bypass & Security", c.red) {
                SecurityToggles(viewModel, state)
            }
            PolicyCard(Icons.Outlined.Dns, "Private DNS", c.green) {
                DnsCardContent(viewModel, state)
            }
            // Only opens the confirmation. No restriction is applied until the dialog's Apply is
            // pressed.
            Button(
                onClick = { showLockdownDialog = true },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = c.red.copy(alpha = 0.85f), contentColor = Color.White),
                content = Singletons.lockdownButtonContent,
            )
            Spacer(Modifier.height(16.dp))
        }
    }

    // Apply clears the flag and then calls applyFullLockdown. Cancel and tapping outside only
    // clear the flag.
    if (showLockdownDialog) {
        AlertDialog(
            onDismissRequest = { showLockdownDialog = false },
            icon = Singletons.lockdownDialogIcon,
            title = Singletons.lockdownDialogTitle,
            text = Singletons.lockdownDialogText,
            confirmButton = {
                Button(
                    onClick = {
                        showLockdownDialog = false
                        viewModel.applyFullLockdown()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = c.yellow),
                    content = Singletons.applyLabel,
                )
            },
            dismissButton = { TextButton(onClick = { showLockdownDialog = false }, content = Singletons.cancelLabel) },
            containerColor = c.panel,
        )
    }
}

/** The seven anti-bypass and hardware switches. */
@Composable
private fun ColumnScope.SecurityToggles(viewModel: DashboardViewModel, state: State<DashboardUiState>) {
    val s = state.value
    // Each row shows one flag read from the state and is given a small callable object bound to
    // the view model. ::invoke passes that object's invoke method as the row's change callback.
    PolicyToggleRow(Icons.Outlined.RestartAlt, "Prevent Safe Boot",
        "DISALLOW_SAFE_BOOT \u2014 no restart into safe mode", s.safeBootBlocked, SafeBootBlockedRef(viewModel)::invoke)
    PolicyDivider()
    PolicyToggleRow(Icons.Outlined.AddModerator, "Prevent Factory Reset",
        "DISALLOW_FACTORY_RESET \u2014 no reset from Settings", s.factoryResetBlocked, FactoryResetBlockedRef(viewModel)::invoke)
    PolicyDivider()
    PolicyToggleRow(Icons.Outlined.BugReport, "Disable Developer Options & ADB",
        "DISALLOW_DEBUGGING_FEATURES \u2014 no USB debugging", s.debuggingBlocked, DebuggingBlockedRef(viewModel)::invoke)
    PolicyDivider()
    PolicyToggleRow(Icons.Outlined.GroupAdd, "Prevent Multi-User Profiles",
        "DISALLOW_ADD_USER \u2014 one user account only", s.addUserBlocked, AddUserBlockedRef(viewModel)::invoke)
    PolicyDivider()
    PolicyToggleRow(Icons.Outlined.SwitchAccount, "Block User Switching",
        "DISALLOW_USER_SWITCH \u2014 no switching accounts", s.userSwitchBlocked, UserSwitchBlockedRef(viewModel)::invoke)
    PolicyDivider()
    PolicyToggleRow(Icons.Outlined.ScreenshotMonitor, "Disable Screen Capture",
        "No screenshots or screen recording", s.screenCaptureDisabled, ScreenCaptureDisabledRef(viewModel)::invoke)
    PolicyDivider()
    // Rows appear in this order on screen, with a PolicyDivider between each pair and none after
    // the last.
    PolicyToggleRow(Icons.Outlined.NoPhotography, "Disable Camera",
        "Turns the camera off for every app", s.cameraDisabled, CameraDisabledRef(viewModel)::invoke)
}

/** Private DNS host: set, clear, and lock against changes in Settings. */
@Composable
private fun DnsCardContent(viewModel: DashboardViewModel, state: State<DashboardUiState>) {
    val c = LocalAppColors.current
    val s = state.value
    // Keyed on the stored host, so the field starts from it and resets to it whenever the view
    // model reports a different host. Typing in between changes only this local copy.
    var host by remember(s.privateDnsHost) { mutableStateOf(s.privateDnsHost) }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // An empty stored host is shown as automatic.
        Text(
            if (s.privateDnsHost.isEmpty()) "Private DNS: automatic" else "Private DNS: ${s.privateDnsHost}",
            color = c.textPrimary, fontSize = 14.sp,
        )
        OutlinedTextField(
            value = host,
            onValueChange = { host = it },
            singleLine = true,
            placeholder = { DnsCardHostText(c) },
            trailingIcon = {
                AnimatedVisibility(visible = s.privateDnsHost.isNotEmpty()) {
                    // Shown only while a host is stored. It clears the host through the view
                    // model, and the empty host that comes back then resets the field through the
                    // remember key.
                    DnsCardClearButton(onClearDns = { viewModel.clearPrivateDns() }, c = c)
                }
            },
            shape = RoundedCornerShape(10.dp),
            colors = mdmTextFieldColors(),
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Sends the host trimmed, so "  abc  " goes out as "abc". Input that is only
            // whitespace can't be sent, because isNotBlank keeps the button disabled.
            Button(
                onClick = { viewModel.setPrivateDns(host.trim()) },
                enabled = host.isNotBlank(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = c.cyanDim, contentColor = c.cyan),
                content = Singletons.setDnsLabel,
            )
            // The spacer takes the spare width, pushing the lock status and its button to the
            // right end of the row.
            Spacer(Modifier.weight(1f))
            Text(
                if (s.privateDnsLocked) "Locked in Settings" else "Editable in Settings",
                color = if (s.privateDnsLocked) c.green else c.textSecondary, fontSize = 12.sp,
            )
            // Sends the opposite of the current lock flag. The label then follows the state the
            // view model publishes, not the tap itself.
            TextButton(onClick = { viewModel.setPrivateDnsLocked(!s.privateDnsLocked) }) {
                if (s.privateDnsLocked) Text("Unlock", color = c.cyan) else DnsCardLockText(c)
            }
        }
    }
}
