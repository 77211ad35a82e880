/*
 * Lays out the per-app bottom sheet: a header with the app's icon, label and status, then actions
 * chosen from its state. When a BlockRule is given, only a notice and a turn-off option appear;
 * otherwise Pause/Unpause and Hide/Unhide toggles do. Every action sets sheetApp to null.
 */
package com.core.mdm.ui.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PauseCircle
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.ToggleOff
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.core.mdm.policy.AppStatus
import com.core.mdm.ui.theme.AppColors

/** The body of the per-app bottom sheet. */
@Composable
internal fun ColumnScope.AppsScreenSheetContent(
    status: AppStatus, colors: AppColors, viewModel: AppsViewModel,
    rule: BlockRule?, sheetApp: MutableState<AppStatus?>, ruleToTurnOff: MutableState<BlockRule?>,
) {
    // No top padding is applied, and spacedBy puts 10dp between the header, notice and option
    // rows.
    Column(
        modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Header: 48dp icon, 14dp gap, then the label stacked over the status line.
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppIcon(bitmap = status.icon, modifier = Modifier.size(48.dp))
            Spacer(Modifier.width(14.dp))
            Column {
                Text(
                    status.label, color = colors.textPrimary, fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                // statusText and statusColor derive this line's wording and color from the same
                // status.
                Text(
                    statusText(status), color = statusColor(status), fontSize = 13.sp,
                )
            }
        }

        // When a setting rule blocks this app, offer to turn that setting off instead of Pause / Hide.
        if (rule != null) {
            Text(
                text = "Blocked by the \"${rule.label}\" setting.",
                color = colors.yellow, fontSize = 13.sp,
            )
            // A tap clears sheetApp and stores the rule in ruleToTurnOff; nothing is changed on
            // the view model here.
            SheetOption(
                icon = Icons.Outlined.ToggleOff,
                title = "Turn off \"${rule.label}\"",
                subtitle = "Unblocks every app that setting covers",
                tint = colors.yellow,
            ) { sheetApp.value = null; ruleToTurnOff.value = rule }
            // Leaves the Column lambda early, so a rule-blocked app never gets the Pause or Hide
            // options below.
            return@Column
        }

        // Each option passes the negation of its flag: with isSuspended true, it shows a green
        // "Unpause" and calls setPaused(status, false).
        SheetOption(
            icon = if (status.isSuspended) Icons.Outlined.PlayCircle else Icons.Outlined.PauseCircle,
            title = if (status.isSuspended) "Unpause" else "Pause",
            subtitle = if (status.isSuspended) "Let the app open again" else "App stays on the phone but can't be opened",
            tint = if (status.isSuspended) colors.green else colors.yellow,
        ) { viewModel.setPaused(status, !status.isSuspended); sheetApp.value = null }
        // Independent of the pause flag, so both can be set; with isHidden false it shows a cyan
        // "Hide" and calls setHidden(status, true).
        SheetOption(
            icon = if (status.isHidden) Icons.Outlined.Visibility else Icons.Outlined.VisibilityOff,
            title = if (status.isHidden) "Unhide" else "Hide",
            subtitle = if (status.isHidden) "Put the app back on the home screen" else "Remove the app from the home screen and app drawer",
            tint = if (status.isHidden) colors.green else colors.cyan,
        ) { viewModel.setHidden(status, !status.isHidden); sheetApp.value = null }
    }
}
