/*
 * Holds the fixed pieces of the device-policies screen as internal composable lambdas, which
 * PoliciesScreen passes straight into Material3 slots. They cover the top bar's title row and back
 * arrow, the snackbar's look, the full-lockdown button and dialog contents, and small button
 * labels. Each value's type matches the slot it fills: plain () -> Unit for icons and titles,
 * RowScope for button content, and a SnackbarData parameter for the snackbar host. Nothing here
 * acts on a tap; every action stays with the buttons and callbacks that host these lambdas.
 */
package com.core.mdm.ui.policies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.core.mdm.ui.theme.LocalAppColors

/**
 * Each lambda here captures no state and is built once, so every recomposition reuses the same
 * instance. Colors come from LocalAppColors at composition time, so they follow whichever theme is
 * provided above the caller.
 */
object ComposableSingletonsPoliciesScreenKt {
    /**
     * The icon, a 10 dp gap and the bold 18 sp label sit in one Row, so they read as a single
     * title. The icon takes the theme's red.
     */
    internal val titleContent: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No content description, because the title text beside it already names the row for
            // screen readers.
            Icon(
                imageVector = Icons.Outlined.AdminPanelSettings,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = LocalAppColors.current.red
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = "Device Policies",
                color = LocalAppColors.current.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
    /**
     * Used as the IconButton's content, so this description is the only spoken label the back
     * button has.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ArrowBack,
            contentDescription = "Back",
            tint = LocalAppColors.current.cyan
        )
    }
    /**
     * Takes the SnackbarData handed over by the snackbar host, so message and action text come
     * from whoever shows the snackbar.
     */
    internal val snackbar: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(
            snackbarData = data,
            modifier = Modifier.padding(12.dp),
            containerColor = LocalAppColors.current.panel,
            contentColor = LocalAppColors.current.textPrimary
        )
    }
    /**
     * The RowScope receiver lets this fill a button's content slot, laying icon, gap and label out
     * horizontally.
     */
    internal val lockdownButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Apply Full Device Lockdown",
            fontWeight = FontWeight.SemiBold
        )
    }
    /**
     * A null contentDescription leaves the chevron out of what screen readers announce.
     */
    internal val chevronIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            tint = LocalAppColors.current.cyan
        )
    }
    /**
     * Black is fixed rather than taken from LocalAppColors, so the label does not change with the
     * theme.
     */
    internal val applyLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Apply",
            color = Color.Black,
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * Cyan text for a TextButton's content slot. In PoliciesScreen it is the lockdown dialog's
     * dismiss label.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
            color = LocalAppColors.current.cyan
        )
    }
    /**
     * The yellow tint matches the yellow confirm button that PoliciesScreen puts in the same
     * dialog.
     */
    internal val lockdownDialogIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = null,
            tint = LocalAppColors.current.yellow
        )
    }
    /**
     * Drawn in textPrimary, while the dialog's body text uses textSecondary, so the question
     * stands out above the details.
     */
    internal val lockdownDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Apply Full Lockdown?",
            color = LocalAppColors.current.textPrimary
        )
    }
    /**
     * This text only describes the lockdown; nothing in this lambda applies any restriction.
     */
    internal val lockdownDialogText: @Composable () -> Unit = {
        Text(
            text = "This will enforce all anti-bypass restrictions, block installs/uninstalls, lock Wi-Fi/BT/mobile settings, disable screen capture, and disable the status bar.",
            color = LocalAppColors.current.textSecondary
        )
    }
    /**
     * No color is given, so the label takes the content color of its button, which in the DNS
     * card's Set button is cyan.
     */
    internal val setDnsLabel: @Composable RowScope.() -> Unit = {
        Text("Set", fontSize = 12.sp)
    }
}
