package com.core.mdm.ui.apps

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.core.mdm.policy.AppStatus
import com.core.mdm.ui.theme.AppColors

/* Not compiled: private, never called, and built on rule drafts (FamilyGateAppCard) not in the app.
/**
 * The screen holds no state of its own. The dialogs and the sheet are owned by the caller and
 * opened by writing to the MutableState flags passed in.
 */
@Composable
private fun AppsScreenContent(
    padding: PaddingValues,
    viewModel: AppsViewModel,
    colors: AppColors,
    state: State<AppsUiState>,
    showRestoreAll: MutableState<Boolean>,
    ruleToTurnOff: MutableState<BlockRule?>,
    sheetApp: MutableState<AppStatus?>
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
    ) {
        // The header sits outside the LazyColumn, so the tabs, search field and filters stay fixed
        // while the list scrolls.
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The count comes from all managed apps, so it does not shrink while a search filters
            // the visible list.
            TabSwitcher(
                selectedTab = state.value.tab, managedCount = state.value.managedApps.size,
                onTabSelected = viewModel::setTab
            )

            OutlinedTextField(
                value = state.value.searchQuery,
                onValueChange = viewModel::setSearch,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("App name or package", color = colors.textSecondary) },
                leadingIcon = {
                    Icon(Icons.Rounded.Search, contentDescription = null, tint = colors.textSecondary)
                },
                trailingIcon = {
                    if (state.value.searchQuery.isNotEmpty()) {
                        // Clearing goes through the same setter as typing, so filtering updates
                        // the same way.
                        IconButton(onClick = { viewModel.setSearch("") }) {
                            Icon(Icons.Rounded.Close, contentDescription = null, tint = colors.textSecondary)
                        }
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = colors.textPrimary,
                    unfocusedTextColor = colors.textPrimary,
                    focusedContainerColor = colors.card,
                    unfocusedContainerColor = colors.card,
                    focusedBorderColor = colors.accent,
                    unfocusedBorderColor = colors.cardBorder,
                    cursorColor = colors.accent
                )
            )

            // Restore All is offered only when there is something to restore. It only raises a
            // flag, so the caller can confirm before anything changes.
            if (state.value.tab == AppsTab.MANAGED && state.value.managedApps.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Hidden apps aren't on the home screen. Paused apps can't be opened.",
                        fontSize = 13.sp,
                        lineHeight = 17.sp,
                        color = colors.textSecondary,
                        modifier = Modifier.weight(1f)
                    )
                    Spacer(Modifier.width(10.dp))
                    OutlinedButton(
                        onClick = { showRestoreAll.value = true },
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, colors.cardBorder)
                    ) { Text("Restore All", color = colors.textPrimary) }
                }
            }

            // The system-app filter applies only to the All tab, so the chip is hidden on Managed.
            if (state.value.tab == AppsTab.ALL) {
                FilterChip(
                    selected = state.value.showSystemApps,
                    onClick = { viewModel.setShowSystemApps(!state.value.showSystemApps) },
                    label = { Text("Show System Apps") },
                    leadingIcon = if (state.value.showSystemApps) {
                        { Icon(Icons.Rounded.Check, contentDescription = null, Modifier.size(16.dp)) }
                    } else null,
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = colors.card,
                        labelColor = colors.textSecondary,
                        selectedContainerColor = colors.accent.copy(alpha = 0.18f),
                        selectedLabelColor = colors.textPrimary,
                        selectedLeadingIconColor = colors.cyan
                    ),
                    border = FilterChipDefaults.filterChipBorder(
                        enabled = true,
                        selected = state.value.showSystemApps,
                        borderColor = colors.cardBorder,
                        selectedBorderColor = colors.accent.copy(alpha = 0.5f)
                    )
                )
            }
        }

        // Loading is checked before emptiness so the empty state never flashes while apps are
        // still being fetched.
        if (state.value.isLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = colors.cyan)
            }
        } else if (state.value.visibleApps.isEmpty()) {
            // A whitespace-only query counts as not searching here, even though the clear button
            // still shows for it.
            EmptyState(
                managedTab = state.value.tab == AppsTab.MANAGED,
                searching = state.value.searchQuery.isNotBlank(),
                onGoToAll = { viewModel.setTab(AppsTab.ALL) }
            )
        } else {
            LazyColumn(
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keys must be unique within the list, because Compose rejects duplicate keys.
                // Keying by package name keeps each card's state, such as a staged rule, attached
                // to its app when filtering or searching reorders the list.
                items(
                    state.value.visibleApps,
                    key = { it.packageName }
                ) { app ->
                    val context = LocalContext.current
                    // The label is looked up again inside each callback, so the action uses the
                    // current name rather than the one captured when the card was composed. A card
                    // with no draft receives a null staged rule.
                    FamilyGateAppCard(
                        app = app,
                        managed = app.packageName in state.value.managedPackages,
                        icon = AppIconLoader.load(context, app.packageName),
                        appName = AppIconLoader.appLabel(context, app.packageName),
                        onToggle = { restrict ->
                            val label = AppIconLoader.appLabel(context, app.packageName)
                            if (!restrict) {
                                // Turning off a restriction that a parental rule still drives is
                                // not applied here. The rule is handed to the caller, which
                                // decides whether to turn it off, so a plain unblock cannot
                                // silently bypass an active schedule.
                                val activeRule = app.parentalRule
                                if (activeRule != null) {
                                    ruleToTurnOff.value = activeRule
                                } else {
                                    viewModel.setBlocked(app.packageName, label, restrict)
                                }
                            } else {
                                // Restricting never needs confirmation, even when a parental rule
                                // exists.
                                viewModel.setBlocked(app.packageName, label, restrict)
                            }
                        },
                        onTap = { sheetApp.value = app },
                        stagedRule = state.value.ruleDrafts[app.packageName],
                        onStage = { start, end, days, note, mode ->
                            val label = AppIconLoader.appLabel(context, app.packageName)
                            viewModel.stageRule(app.packageName, label, start, end, days, note, mode)
                        },
                        onDiscard = { viewModel.discardDraft(app.packageName) },
                        onCommit = {
                            val label = AppIconLoader.appLabel(context, app.packageName)
                            viewModel.commitRule(app.packageName, label, context = context)
                        }
                    )
                }
            }
        }
    }

}
*/
