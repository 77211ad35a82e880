package com.core.mdm.ui.dashboard

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.core.mdm.policy.PolicyEvents
import com.core.mdm.ui.theme.BrandLogo
import com.core.mdm.ui.theme.LocalAppColors
import com.core.mdm.ui.theme.siteBackground
import com.core.mdm.vpn.FilterSettings

/**
 * The home screen: device status, every management area, settings and the danger zone.
 * [onNavigate] receives the route of the screen to open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    onNavigate: (String) -> Unit,
    viewModel: DashboardViewModel = viewModel(),
) {
    val context = LocalContext.current
    val c = LocalAppColors.current
    val state = viewModel.state.collectAsStateWithLifecycle()
    val snackbarHost = remember { SnackbarHostState() }
    val filters = remember(context) { FilterSettings.getInstance(context) }
    val isFilterRunning = filters.filterRunning.collectAsState()
    val isDummyBrowserRunning = filters.dummyBrowserRunning.collectAsState()
    val showDisconnectDialog = remember { mutableStateOf(false) }
    val showWipeDialog = remember { mutableStateOf(false) }
    val showRemoveMdmDialog = remember { mutableStateOf(false) }

    // Each system flow (admin consent, device or profile provisioning) can change the admin
    // state, so its return re-reads it.
    val adminLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { viewModel.refresh() }
    val provisionDeviceLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { viewModel.refresh() }
    val provisionProfileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { viewModel.refresh() }

    // A policy change pushed from the website reloads the state while the dashboard is shown.
    LaunchedEffect(viewModel) { PolicyEvents.remoteChanges.collect(PoliciesUpdatedCollector(viewModel)) }

    LaunchedEffect(state.value.snackbarMessage) {
        state.value.snackbarMessage?.let { msg ->
            snackbarHost.showSnackbar(msg)
            viewModel.clearSnackbar()
        }
    }

    Scaffold(
        modifier = Modifier.siteBackground(),
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        BrandLogo(28.dp)
                        Spacer(Modifier.width(10.dp))
                        Text("CORE MDM", color = c.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                },
                actions = {
                    TopAppBarActions(
                        onNavigateToSearch = { onNavigate("search") },
                        onSignOut = viewModel::signOut,
                        viewModel = viewModel,
                        state = state,
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHost, snackbar = SnackbarContent) },
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { padding ->
        DashboardScreenContent(
            state = state,
            onNavigateToOrg = { onNavigate("org") },
            onNavigateToLocation = { onNavigate("location") },
            onNavigateToTelemetry = { onNavigate("telemetry") },
            onNavigateToPinSetup = { onNavigate("pin_setup") },
            viewModel = viewModel,
            adminLauncher = adminLauncher,
            context = context,
            provisionDeviceLauncher = provisionDeviceLauncher,
            provisionProfileLauncher = provisionProfileLauncher,
            onNavigateToPolicies = { onNavigate("policies") },
            onNavigateToFilter = { onNavigate("filter") },
            isDummyBrowserRunning = isDummyBrowserRunning,
            isFilterRunning = isFilterRunning,
            onNavigateToParental = { onNavigate("parental") },
            onNavigateToApps = { onNavigate("apps") },
            onNavigateToKiosk = { onNavigate("kiosk") },
            onNavigateToRemote = { onNavigate("remote") },
            onNavigateToLimits = { onNavigate("time_limits") },
            onNavigateToContent = { onNavigate("content_rules") },
            showDisconnectDialog = showDisconnectDialog,
            showWipeDialog = showWipeDialog,
            showRemoveMdmDialog = showRemoveMdmDialog,
        )(padding)
    }

    DashboardDialogs(viewModel, showDisconnectDialog, showWipeDialog, showRemoveMdmDialog)
}

/** The danger zone's three confirmations. */
@Composable
private fun DashboardDialogs(
    viewModel: DashboardViewModel,
    showDisconnectDialog: MutableState<Boolean>,
    showWipeDialog: MutableState<Boolean>,
    showRemoveMdmDialog: MutableState<Boolean>,
) {
    val c = LocalAppColors.current
    if (showDisconnectDialog.value) {
        AlertDialog(
            onDismissRequest = { showDisconnectDialog.value = false },
            icon = SignOutIcon,
            title = { Text("Disconnect?", color = c.yellow) },
            text = { Text("You will be signed out of your account on this phone.", color = c.textSecondary) },
            confirmButton = { DisconnectConfirmButton(viewModel::signOut, showDisconnectDialog)() },
            dismissButton = { TextButton(onClick = { showDisconnectDialog.value = false }, content = CancelButtonLabel) },
            containerColor = c.panel,
        )
    }
    if (showWipeDialog.value) {
        AlertDialog(
            onDismissRequest = { showWipeDialog.value = false },
            icon = WarningIcon,
            title = FactoryResetTitle,
            text = FactoryResetMessage,
            confirmButton = { WipeConfirmButton(viewModel, showWipeDialog)() },
            dismissButton = { TextButton(onClick = { showWipeDialog.value = false }, content = CancelButtonLabel) },
            containerColor = c.panel,
        )
    }
    if (showRemoveMdmDialog.value) {
        AlertDialog(
            onDismissRequest = { showRemoveMdmDialog.value = false },
            icon = AppBlockingIcon,
            title = RemoveMdmTitle,
            text = RemoveWarningMessage,
            confirmButton = {
                Button(
                    onClick = {
                        showRemoveMdmDialog.value = false
                        viewModel.removeMdm()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = c.red),
                    content = RemoveMdmButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { showRemoveMdmDialog.value = false }, content = CancelDialogButtonLabel) },
            containerColor = c.panel,
        )
    }
}
