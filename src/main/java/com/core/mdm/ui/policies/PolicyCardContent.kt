/*
 * Fills a caller-supplied Column with five policy toggle rows, covering install, uninstall,
 * sideloading, Play Store and browser hiding, and then a row that links onward. Each toggle reads
 * its flag from the shared DashboardUiState and writes through the matching DashboardViewModel
 * setter. The card keeps no state of its own, so a toggle only changes once the view model updates
 * that state. Navigation is left to the caller through onNavigateToApps.
 */
package com.core.mdm.ui.policies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.ManageAccounts
import androidx.compose.material.icons.outlined.PhonelinkLock
import androidx.compose.material.icons.outlined.StoreMallDirectory
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.core.mdm.ui.dashboard.DashboardUiState
import com.core.mdm.ui.dashboard.DashboardViewModel
import com.core.mdm.ui.dashboard.PolicyDivider
import com.core.mdm.ui.dashboard.PolicyToggleRow
import com.core.mdm.ui.theme.LocalAppColors

// App installation policies card body, followed by a link to per-app management.
@Composable
internal fun ColumnScope.PolicyCardContent(
    viewModel: DashboardViewModel,
    state: State<DashboardUiState>,
    onNavigateToApps: () -> Unit
) {
    // Each row reads state.value here, so any change to the UI state recomposes this card.
    // Toggles write back through bound setters on the view model.
    PolicyToggleRow(
        Icons.Outlined.Block,
        "Block App Installation",
        "DISALLOW_INSTALL_APPS \u2014 prevents Play Store installs",
        state.value.installAppsBlocked,
        viewModel::setInstallAppsBlocked
    )
    // One divider sits between each pair of neighbouring rows, including one before the link row,
    // and none goes before the first row or after the last.
    PolicyDivider()
    PolicyToggleRow(
        Icons.Outlined.DeleteSweep,
        "Block App Uninstallation",
        "DISALLOW_UNINSTALL_APPS \u2014 locks existing apps",
        state.value.uninstallAppsBlocked,
        viewModel::setUninstallAppsBlocked
    )
    PolicyDivider()
    PolicyToggleRow(
        Icons.Outlined.PhonelinkLock,
        "Block Sideloading",
        "DISALLOW_INSTALL_UNKNOWN_SOURCES \u2014 no APK sideloads",
        state.value.unknownSourcesBlocked,
        viewModel::setUnknownSourcesBlocked
    )
    PolicyDivider()
    // The Device Owner requirement appears only in the subtitle text, and this row passes its flag
    // exactly like the others, with no role check in the card itself.
    PolicyToggleRow(
        Icons.Outlined.StoreMallDirectory,
        "Hide Play Store",
        "Removes Play Store icon \u2014 requires Device Owner",
        state.value.playStoreHidden,
        viewModel::setPlayStoreHidden
    )
    PolicyDivider()
    PolicyToggleRow(
        Icons.Outlined.Language,
        "Hide Browsers",
        "Hides Chrome, Firefox, Samsung Internet + more",
        state.value.browsersHidden,
        viewModel::setBrowsersHidden
    )
    PolicyDivider()
    // The link row uses 16 dp side padding and 12 dp vertical padding, and centres its children
    // vertically so the 20 dp icon lines up with the two lines of text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This icon is decorative, so contentDescription is null and screen readers skip it, and
        // its cyan tint comes from the theme's LocalAppColors.
        Icon(
            imageVector = Icons.Outlined.ManageAccounts,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = LocalAppColors.current.cyan
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the icon, the spacer and the
        // button, which pushes the chevron to the end of the row.
        Column(
            modifier = Modifier.weight(1f, fill = true),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Manage Individual Apps",
                color = LocalAppColors.current.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = "Suspend or hide specific applications",
                color = LocalAppColors.current.textSecondary,
                fontSize = 11.sp
            )
        }
        // Only this button navigates, because the Row has no click modifier, so tapping the text
        // or the leading icon does nothing.
        IconButton(
            onClick = onNavigateToApps
        ) {
            // With no tint given, the chevron takes the ambient content colour instead of the
            // theme cyan used by the leading icon.
            Icon(imageVector = Icons.Outlined.ChevronRight, contentDescription = null)
        }
    }
}
