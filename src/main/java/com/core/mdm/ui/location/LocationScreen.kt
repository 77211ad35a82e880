/*
 * Reads LocationViewModel's state with collectAsStateWithLifecycle and renders three grant rows
 * plus a button that opens the usage access settings. The refresh on ON_RESUME is how the screen
 * learns of changes made outside the app, such as usage access granted in the settings that button
 * opens; the view model publishes new values and the rows recompose. GrantRow only displays a
 * label and a coloured status and holds no state.
 */
package com.core.mdm.ui.location

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.LocationOn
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.core.mdm.ui.dashboard.PolicyCard
import com.core.mdm.ui.theme.GradientButton
import com.core.mdm.ui.theme.LocalAppColors
import com.core.mdm.ui.theme.siteBackground

/**
 * Shows which grants location and usage tracking have, and opens the usage access settings.
 * The grants are read again on every resume, so a change made in settings shows on return.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LocationScreen(onNavigateBack: () -> Unit, model: LocationViewModel = viewModel()) {
    val c = LocalAppColors.current
    // by delegates to the collected State, so each read of state below sees the latest value and
    // recomposes when it changes.
    val state by model.state.collectAsStateWithLifecycle()
    // Runs model.refresh on every ON_RESUME, including the first one after the screen appears, not
    // on each recomposition.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { model.refresh() }

    // The transparent container lets the siteBackground modifier show behind the content.
    Scaffold(
        modifier = Modifier.siteBackground(),
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets.safeDrawing,
        topBar = {
            TopAppBar(
                title = { Text("Location & Tracking", color = c.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // The auto-mirrored arrow flips in right-to-left layouts; "Back" is its
                        // content description for accessibility services.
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
            PolicyCard(icon = Icons.Outlined.LocationOn, title = "Permissions", color = c.green) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The first two rows use the default wording, Granted or Not granted.
                    GrantRow("Location permission", state.locationPermission)
                    GrantRow("Usage access", state.usageStatsPermission)
                    // The service row overrides the wording: true shows green "Running", false
                    // shows red "Stopped".
                    GrantRow("Tracking service", state.trackingServiceRunning, "Running", "Stopped")
                    // The button only opens settings; a new grant appears once the user returns,
                    // the screen resumes and refresh runs.
                    GradientButton(
                        onClick = { model.openUsageAccessSettings() },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                    ) { Text("Open usage access settings", fontWeight = FontWeight.SemiBold) }
                }
            }
        }
    }
}

/** One grant: its name on the left, green [on] or red [off] on the right. */
@Composable
private fun GrantRow(label: String, granted: Boolean, on: String = "Granted", off: String = "Not granted") {
    val c = LocalAppColors.current
    // SpaceBetween pushes the status text to the right edge, whatever the label's length.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = c.textPrimary, fontSize = 14.sp)
        Text(if (granted) on else off, color = if (granted) c.green else c.red, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
