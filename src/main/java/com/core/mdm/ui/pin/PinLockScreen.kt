/*
 * Draws the PIN entry screen for both the app lock and PIN management, and leaves every decision
 * to PinLockViewModel. The screen calls start once for its mode, sends keypad taps to the view
 * model, and calls submit from the main button. It then draws only from the published
 * PinLockUiState: the prompt and button label follow the stage, and the dots follow the entered
 * length. A rising shakes count plays the shake animation, while snackbarMessage and
 * showRemoveDialog drive the snackbar and the removal confirmation. Removing a PIN takes three
 * steps: the dialog, then the CURRENT stage with removing set, then submit.
 */
package com.core.mdm.ui.pin

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.core.mdm.ui.pin.PinLockUiState.Stage
import com.core.mdm.ui.theme.GradientButton
import com.core.mdm.ui.theme.LocalAppColors
import com.core.mdm.ui.theme.siteBackground

/**
 * The app lock when [onNavigateBack] is null (the right PIN unlocks the app), else the PIN
 * settings: set a PIN, or change or remove the one set.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PinLockScreen(
    onNavigateBack: (() -> Unit)? = null,
    viewModel: PinLockViewModel = viewModel(),
) {
    val c = LocalAppColors.current
    // manage is the only mode switch the view model sees. A non-null back callback selects
    // management and also adds the top bar with its back arrow.
    val manage = onNavigateBack != null
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    // Reading the value here makes this whole function recompose on any state change. The code
    // below uses this one snapshot, except ErrorMessageText, which receives the State holder
    // itself.
    val ui = state.value
    val snackbarHost = remember { SnackbarHostState() }
    // Holds the dots' horizontal offset in dp. It is remembered so the animation's progress
    // survives recomposition, and it is read only inside the offset lambda further down.
    val shakeOffset = remember { Animatable(0f) }

    // One view model serves both modes, so each showing starts over.
    LaunchedEffect(manage) { viewModel.start(manage) }
    // Keyed on the count, so every refusal, which adds one, restarts the shake. The
    // greater-than-zero test skips the first composition and the reset to 0 that start performs.
    LaunchedEffect(ui.shakes) { if (ui.shakes > 0) animateShakeOffset(shakeOffset) }
    LaunchedEffect(ui.snackbarMessage) {
        // If a new message replaces this one while it is showing, the key change cancels this
        // effect before clearSnackbar runs, so the newer message isn't wiped.
        ui.snackbarMessage?.let { msg ->
            snackbarHost.showSnackbar(msg)
            viewModel.clearSnackbar()
        }
    }

    Scaffold(
        modifier = Modifier.siteBackground(),
        topBar = {
            if (onNavigateBack != null) TopAppBar(
                title = { Text("App PIN Lock") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = c.textSecondary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = c.navyLight),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHost) { PinLockScreenSnackbar(it) } },
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Icon(Icons.Filled.Lock, null, modifier = Modifier.size(40.dp), tint = c.cyan)
            // CURRENT serves both changing and removing the PIN, and only the removing flag tells
            // the two apart.
            Text(
                when (ui.stage) {
                    Stage.UNLOCK -> "Enter your PIN"
                    Stage.CURRENT -> if (ui.removing) "Enter your PIN to remove it" else "Enter your current PIN"
                    Stage.NEW -> "Choose a new PIN"
                    Stage.CONFIRM -> "Enter the new PIN again"
                },
                color = c.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(
                "${PinLockViewModel.MIN_LENGTH} to ${PinLockViewModel.MAX_LENGTH} digits",
                color = c.textSecondary, fontSize = 13.sp,
            )
            // One dot per digit typed; empty rings show the shortest PIN still to go.
            Row(
                Modifier.offset { IntOffset(shakeOffset.value.dp.roundToPx(), 0) },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // With 2 digits typed this draws 4 circles, 2 of them filled. With 6 typed it
                // draws 6 filled circles and no empty ones, since the count never drops below
                // MIN_LENGTH.
                repeat(maxOf(ui.entered.length, PinLockViewModel.MIN_LENGTH)) { i ->
                    Box(
                        Modifier.size(14.dp).clip(CircleShape)
                            .background(if (i < ui.entered.length) c.cyan else Color.Transparent)
                            .border(1.5.dp, c.cyan, CircleShape)
                    )
                }
            }
            // The error line animates in and out as errorMessage appears and clears. Typing a
            // digit clears it in the view model.
            AnimatedVisibility(visible = ui.errorMessage != null) { ErrorMessageText(state) }
            Keypad(viewModel.onDigitCallback(), viewModel.onBackspaceCallback())
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Shown only during a removal. start(manage = true) rebuilds the state from
                // scratch, which drops removing and returns to the current-PIN prompt for a
                // change.
                if (ui.removing) TextButton(onClick = { viewModel.start(manage = true) }) { CancelLabel() }
                // submit takes the entered text as it is, so this enabled flag is what keeps PINs
                // shorter than MIN_LENGTH from being submitted.
                GradientButton(
                    onClick = viewModel::submit,
                    enabled = ui.entered.length >= PinLockViewModel.MIN_LENGTH,
                ) {
                    when (ui.stage) {
                        Stage.UNLOCK -> Text("Unlock")
                        Stage.CURRENT -> CurrentPinButtonLabel()
                        Stage.NEW -> Text("Next")
                        // isPinSet was captured when start ran, so on the confirm step it still
                        // tells a change apart from a first PIN.
                        Stage.CONFIRM -> Text(if (ui.isPinSet) "Change PIN" else "Set PIN")
                    }
                }
            }
            // Removal is offered only while managing a PIN that exists, at the current-PIN step,
            // and while no removal is already under way.
            if (manage && ui.isPinSet && ui.stage == Stage.CURRENT && !ui.removing) {
                TextButton(onClick = viewModel.requestRemovePinCallback()) { Text("Remove PIN", color = c.red) }
            }
        }
    }

    // Drawn outside the Scaffold, so it overlays the whole screen. It appears while
    // showRemoveDialog is true and disappears once the view model clears that flag.
    if (ui.showRemoveDialog) {
        AlertDialog(
            onDismissRequest = viewModel.dismissRemoveDialogCallback(),
            icon = { RemovePinDialogIcon() },
            title = { RemovePinDialogTitle() },
            text = { RemovePinDialogText() },
            confirmButton = { TextButton(onClick = viewModel.confirmRemovePinCallback()) { RemovePinDialogConfirmLabel() } },
            dismissButton = { TextButton(onClick = viewModel.dismissRemoveDialogCallback()) { CancelLabel() } },
            containerColor = c.panel,
        )
    }
}

/** Digits 0-9 and a delete key. */
@Composable
private fun Keypad(onDigit: (String) -> Unit, onBackspace: () -> Unit) {
    val c = LocalAppColors.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each string is one row of keys. A space is an empty cell that can't be tapped and keeps
        // 0 in the middle column, and '<' is the delete key.
        listOf("123", "456", "789", " 0<").forEach { keys ->
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                // forEach walks the characters of the row string, so each key is a Char compared
                // against ' ' and '<'.
                keys.forEach { key ->
                    Box(
                        Modifier.size(68.dp).clip(CircleShape).then(
                            if (key == ' ') Modifier
                            else Modifier.background(c.card).clickable {
                                // Digits are passed on as one-character strings.
                                if (key == '<') onBackspace() else onDigit(key.toString())
                            }
                        ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The "Delete" description gives the key, which has no text, a spoken
                        // label.
                        when (key) {
                            '<' -> Icon(Icons.AutoMirrored.Filled.Backspace, "Delete", tint = c.textSecondary)
                            ' ' -> Unit
                            else -> Text(key.toString(), color = c.textPrimary, fontSize = 24.sp)
                        }
                    }
                }
            }
        }
    }
}
