/*
 * Compose screen for lock task mode that draws the state published by KioskViewModel and sends
 * each user action back to it. Data moves one way: the view model's state flow is collected into
 * `state`, and the status card, the package list and the button labels all read from it. Clicks
 * call toggleLockTask, addPackage or removePackage, and the screen changes only when a new state
 * arrives. The draft text of the package field is the only value held locally, and snackbar
 * messages are shown once and then cleared on the view model.
 */
package com.core.mdm.ui.kiosk

import android.app.Activity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.core.mdm.ui.dashboard.PolicyCard
import com.core.mdm.ui.theme.LocalAppColors
import com.core.mdm.ui.theme.siteBackground

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KioskScreen(
    onNavigateBack: () -> Unit,
    model: KioskViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so updates made in the background
    // appear when the screen returns.
    val state by model.state.collectAsStateWithLifecycle()
    val snackbarHost = remember { SnackbarHostState() }
    val c = LocalAppColors.current
    // The screen must be hosted directly in an Activity, because this cast throws for any other
    // context, such as a ContextWrapper.
    val activity = LocalContext.current as Activity

    // The effect is keyed on the message, so it restarts whenever the message changes. If a new
    // message replaces one still on screen, the old coroutine is cancelled before its clear call
    // runs.
    LaunchedEffect(state.snackbar) {
        state.snackbar?.let { msg ->
            snackbarHost.showSnackbar(msg)
            // showSnackbar suspends until the bar is dismissed, so the message is cleared only
            // afterwards. Clearing sets the key back, which lets the same text trigger again
            // later.
            model.clearSnackbar()
        }
    }

    // A transparent container colour lets the siteBackground modifier show through behind every
    // slot.
    Scaffold(
        modifier = Modifier.siteBackground(),
        topBar = {
            TopAppBar(
                title = { Text("Kiosk Mode") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = c.textSecondary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = c.navyLight),
            )
        },
        snackbarHost = {
            SnackbarHost(snackbarHost) { data ->
                Snackbar(snackbarData = data, containerColor = c.navyLight)
            }
        },
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The icon and tint follow isEnabled: a locked icon in orange when active, and an open
            // lock in the secondary colour otherwise.
            PolicyCard(
                if (state.isEnabled) Icons.Filled.Lock else Icons.Outlined.LockOpen,
                "Lock Task Status",
                if (state.isEnabled) c.orange else c.textSecondary,
            ) {
                Text(
                    if (state.isEnabled) "Lock task mode is active" else "Lock task mode is inactive",
                    color = c.textSecondary,
                )
                // The current activity is passed to toggleLockTask. The label does not flip on
                // click; it changes only when the view model publishes a new isEnabled.
                Button(
                    onClick = { model.toggleLockTask(activity) },
                    colors = ButtonDefaults.buttonColors(containerColor = c.orange),
                ) {
                    Text(if (state.isEnabled) "Stop" else "Start")
                }
            }

            // This is a static note, tinted with orange at 6% fill and 20% border alpha.
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = c.orange.copy(alpha = 0.06f)),
                border = BorderStroke(1.dp, c.orange.copy(alpha = 0.2f)),
            ) {
                Text(
                    "While lock task mode is active, only allowed packages can be launched.",
                    color = c.orange,
                    modifier = Modifier.padding(16.dp),
                )
            }

            // Text typed into the package field, kept across recompositions
            var newPackage by remember { mutableStateOf("") }
            // The focus manager is read during composition and used in the click handler to close
            // the keyboard after adding.
            val focusManager = LocalFocusManager.current
            PolicyCard(Icons.Outlined.Add, "Add Allowed Package", c.green) {
                OutlinedTextField(
                    value = newPackage,
                    onValueChange = { newPackage = it },
                    label = { Text("Package name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The input is trimmed before adding, so "  com.example.app " is sent as
                // "com.example.app". The button stays disabled for blank or whitespace-only text.
                // The field is emptied whatever the view model does with the value.
                Button(
                    onClick = {
                        model.addPackage(newPackage.trim())
                        newPackage = ""
                        focusManager.clearFocus()
                    },
                    enabled = newPackage.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = c.green),
                ) {
                    Text("Add")
                }
            }

            // The whole list card is left out while no packages are allowed.
            if (state.allowedPackages.isNotEmpty()) {
                PolicyCard(Icons.Outlined.List, "Allowed Packages", c.cyan) {
                    state.allowedPackages.forEach { pkg ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The weight gives a long package name all the width left over, so the
                            // delete button keeps its size at the row end.
                            Text(pkg, color = c.cyan, modifier = Modifier.weight(1f))
                            // The row's package string is passed to removePackage.
                            IconButton(onClick = { model.removePackage(pkg) }) {
                                Icon(Icons.Outlined.Delete, contentDescription = "Remove", tint = c.textSecondary)
                            }
                        }
                    }
                }
            }
            // Extra space at the end of the scroll, added after the 12 dp gap from spacedBy and
            // the 16 dp of inner padding.
            Spacer(Modifier.height(16.dp))
        }
    }
}
