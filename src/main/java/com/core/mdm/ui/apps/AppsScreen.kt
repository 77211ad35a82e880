/*
 * Shows the apps on this device in two tabs, driven by AppsViewModel. The screen collects uiState
 * and builds the visible list from the selected tab, then narrows it with a case-insensitive
 * search. Each user action (hide, pause, restore, unblock, restore-all) goes back to the model as
 * a method call. Three local state values, sheetApp, ruleToTurnOff and showRestoreAll, control an
 * options sheet and two confirmation dialogs. These are drawn after the Scaffold so they sit above
 * the list. When an app has an entry in uiState.rules, unblocking always passes through the rule
 * dialog before model.turnOffRule runs.
 */
package com.core.mdm.ui.apps

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.outlined.Android
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.core.mdm.policy.AppStatus
import com.core.mdm.ui.theme.GradientButton
import com.core.mdm.ui.theme.LocalAppColors
import com.core.mdm.ui.theme.brandGradient
import com.core.mdm.ui.theme.GlassShape
import com.core.mdm.ui.theme.siteBackground

/**
 * Apps screen — apps on this device and how each one is restricted.
 *
 * Two tabs:
 *  - "Managed": apps that are hidden or paused, or blocked by a rule.
 *  - "All apps": every app; tap one for its options.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppsScreen(
    onNavigateBack: () -> Unit,
    model: AppsViewModel = viewModel(),
) {
    // Theme colours come from a composition local, so every helper below reads the same palette
    // without it being passed down.
    val colors = LocalAppColors.current
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED. Changes
    // made while the screen is in the background appear when it resumes.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // These three flags use plain remember. The open dialog, sheet and pending rule are lost if
    // the activity is recreated, unlike the search query further down, which uses
    // rememberSaveable.
    var showRestoreAll by remember { mutableStateOf(false) }
    // The app whose options sheet is open.
    var sheetApp by remember { mutableStateOf<AppStatus?>(null) }
    // The rule waiting for confirmation before it is turned off.
    var ruleToTurnOff by remember { mutableStateOf<BlockRule?>(null) }

    // The effect is keyed on the message text, so it restarts whenever the text changes. If a
    // different message arrives while one is showing, the running effect is cancelled and the new
    // message is shown instead.
    LaunchedEffect(uiState.snackbarMessage) {
        // A null message means there is nothing to show, and the effect ends at once.
        val message = uiState.snackbarMessage ?: return@LaunchedEffect
        // showSnackbar suspends until the snackbar is dismissed or times out. clearSnackbar below
        // therefore runs only after the message has been on screen, and not at all if the effect
        // is cancelled first.
        snackbarHostState.showSnackbar(message, duration = SnackbarDuration.Short)
        // This tells the model the message has been shown. Because the effect is keyed on the
        // text, the same text can only show again once the key has changed in between.
        model.clearSnackbar()
    }

    // The Scaffold is transparent, so the siteBackground modifier shows through. The safeDrawing
    // insets reach the content through the padding lambda parameter.
    Scaffold(
        modifier = Modifier.siteBackground(),
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets.safeDrawing,
        topBar = {
            TopAppBar(
                title = { Text("Apps") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
                actions = {
                    IconButton(onClick = model::loadApps) {
                        Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    titleContentColor = colors.textPrimary,
                    navigationIconContentColor = colors.textPrimary,
                    actionIconContentColor = colors.textPrimary,
                ),
            )
        },
        snackbarHost = {
            SnackbarHost(snackbarHostState) { data ->
                Snackbar(
                    containerColor = colors.panel,
                    contentColor = colors.textPrimary,
                    actionContentColor = colors.purpleLight,
                ) {
                    // Only the message text is rendered inside this custom Snackbar.
                    Text(data.visuals.message)
                }
            }
        },
    ) { padding ->

        Column(modifier = Modifier.fillMaxSize().padding(padding)) {

            // The managed count is managedApps.size before any search filter. The tab label shows
            // the full total even while a search hides some rows.
            TabSwitcher(
                tab = uiState.tab,
                managedCount = uiState.managedApps.size,
                onSelect = model::setTab,
            )

            // There is one query for both tabs. Switching tabs keeps the text and applies it to
            // the other list. rememberSaveable keeps it across activity recreation.
            var query by rememberSaveable { mutableStateOf("") }
            // Trimming makes whitespace-only input count as no search. For example, "  " shows the
            // whole list, and "maps " still matches a label containing "Maps".
            val q = query.trim()
            // The tab decides the base list; search narrows from there.
            val visible = if (uiState.tab == AppsTab.MANAGED) {
                // The Managed tab lists only the model's managedApps.
                uiState.managedApps
            } else {
                // The All apps tab lists every app the model loaded.
                uiState.apps
            }
            // This is a case-insensitive substring match on either the label or the package name.
            // For example, "MAPS" matches label "Maps" or a package ending in ".maps". The list is
            // recomputed on every recomposition.
            val shown =
                if (q.isEmpty()) {
                    visible
                } else {
                    visible.filter {
                        it.label.contains(q, ignoreCase = true) ||
                            it.packageName.contains(q, ignoreCase = true)
                    }
                }

            // The field is bound to the raw, untrimmed query, so spaces the user types are kept in
            // the box.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = {
                    Text(if (uiState.tab == AppsTab.MANAGED) "Search managed apps" else "Search apps")
                },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            )

            // The Show all button depends only on the tab and on managedApps being non-empty. It
            // still appears when the search has filtered every row away. It opens the confirmation
            // dialog rather than acting directly.
            if (uiState.tab == AppsTab.MANAGED && uiState.managedApps.isNotEmpty()) {
                TextButton(
                    onClick = { showRestoreAll = true },
                    modifier = Modifier.padding(horizontal = 8.dp),
                ) {
                    Text("Show all", color = colors.purpleLight)
                }
            }

            when {
                // Loading is checked before emptiness, so while isLoading is true the spinner
                // replaces both the list and the empty state.
                uiState.isLoading -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = colors.purple)
                    }
                }
                // The searching flag uses the trimmed query, matching the filter above.
                shown.isEmpty() -> {
                    EmptyState(
                        hiddenTab = uiState.tab == AppsTab.MANAGED,
                        searching = q.isNotEmpty(),
                        onBrowseAll = { model.setTab(AppsTab.ALL) },
                    )
                }
                else -> {
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Rows are keyed by package name so each row keeps its state when the list
                        // changes. LazyColumn requires unique keys, so a package appearing twice
                        // in one list would throw.
                        items(shown, key = { it.packageName }) { app ->
                            if (uiState.tab == AppsTab.MANAGED) {
                                // The rule is looked up again when tapped, not when the row was
                                // built. With a rule, restoring goes through the confirmation
                                // dialog. Without one it calls restore directly.
                                ManagedAppRow(
                                    app = app,
                                    rule = uiState.rules[app.packageName],
                                    onRestore = {
                                        val rule = uiState.rules[app.packageName]
                                        if (rule != null) {
                                            // Setting ruleToTurnOff only opens the confirmation
                                            // dialog. Nothing changes until the user confirms
                                            // there.
                                            ruleToTurnOff = rule
                                        } else {
                                            // An app with no rule is restored straight away.
                                            model.restore(app)
                                        }
                                    },
                                )
                            } else {
                                // The sheet receives this row's AppStatus as a snapshot. It is
                                // resolved against the live list when the sheet is drawn.
                                AppRow(
                                    app = app,
                                    rule = uiState.rules[app.packageName],
                                    onClick = { sheetApp = app },
                                )
                            }
                        }
                        // A trailing spacer adds room below the last row, on top of the content
                        // padding.
                        item { Spacer(Modifier.height(12.dp)) }
                    }
                }
            }
        }
    }

    sheetApp?.let { requested ->
        // Resolve against the current list so the sheet shows live state,
        // falling back to the requested snapshot.
        val status = uiState.apps.find { it.packageName == requested.packageName } ?: requested
        // The rule is looked up on every recomposition. After turnOffRule removes it, the second
        // option below switches from Unblock to Pause or Unpause while the sheet is still open.
        val rule = uiState.rules[requested.packageName]
        // Swiping or tapping outside only clears sheetApp. No model call is made.
        ModalBottomSheet(
            onDismissRequest = { sheetApp = null },
            containerColor = colors.panel,
        ) {
            Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                AppIcon(bitmap = status.icon, modifier = Modifier.size(64.dp))
                Text(status.label, color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(status.packageName, color = colors.textSecondary, fontSize = 12.sp)
                // A rule's reason replaces the status text unless it is null or blank. For
                // example, reason "" falls back through ifBlank, and a null rule falls back
                // through the elvis operator, both ending at statusText(status).
                Text(
                    text = rule?.reason?.ifBlank { statusText(status) } ?: statusText(status),
                    color = statusColor(status),
                    fontSize = 13.sp,
                )

                Spacer(Modifier.height(4.dp))

                // The hide option's icon, title and subtitle all flip on status.isHidden, which
                // comes from the live list rather than the snapshot.
                SheetOption(
                    icon = if (status.isHidden) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                    title = if (status.isHidden) "Unhide" else "Hide",
                    subtitle = if (status.isHidden) "Show it in the launcher again"
                    else "Remove it from the launcher",
                    tint = colors.purpleLight,
                ) {
                    // This requests the opposite of the current hidden state. The sheet closes
                    // right away, without waiting for the model to finish.
                    model.setHidden(status, !status.isHidden)
                    sheetApp = null
                }

                // The three-way choice puts the rule first. An app that is both blocked and paused
                // shows Unblock, not Unpause.
                SheetOption(
                    icon = if (rule != null) Icons.Filled.LockOpen else Icons.Filled.Block,
                    title = when {
                        rule != null -> "Unblock"
                        status.isSuspended -> "Unpause"
                        else -> "Pause"
                    },
                    subtitle = when {
                        rule != null ->
                            "Stop keeping it off this phone. This also removes \"${rule.label}\" from the rule set."
                        status.isSuspended ->
                            "Let it open again. Hiding and unhiding won't do this."
                        else ->
                            "Stop it opening on this phone. Hiding won't do this."
                    },
                    tint = if (rule != null || status.isSuspended) colors.green else colors.red,
                ) {
                    // With a rule, sheetApp is left set, so after confirming the dialog the sheet
                    // is still open and re-resolves its state.
                    if (rule != null) {
                        // Unblocking asks first; the sheet stays open behind the dialog.
                        ruleToTurnOff = rule
                    } else {
                        // This pauses or unpauses based on the live isSuspended value, then closes
                        // the sheet without waiting for the result.
                        model.setPaused(status, !status.isSuspended)
                        sheetApp = null
                    }
                }

                Spacer(Modifier.height(8.dp))
            }
        }
    }

    if (showRestoreAll) {
        // The confirm button, the Cancel button and a tap outside all clear showRestoreAll. Only
        // the confirm button calls model.clearAllEnforcements, and it hides the dialog first.
        AlertDialog(
            onDismissRequest = { showRestoreAll = false },
            containerColor = colors.panel,
            icon = { Icon(Icons.Filled.Restore, contentDescription = null, tint = colors.purpleLight) },
            title = { Text("Show all hidden and paused apps?", color = colors.textPrimary) },
            text = {
                Text(
                    "This reverses the Hide, Unhide and Pause commands this tool has " +
                        "sent, wherever they came from. Anything hidden another way stays hidden.",
                    color = colors.textSecondary,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showRestoreAll = false
                        model.clearAllEnforcements()
                    },
                ) {
                    Text("Yes, show and unpause them")
                }
            },
            dismissButton = {
                TextButton(onClick = { showRestoreAll = false }) { Text("Cancel", color = colors.textSecondary) }
            },
        )
    }

    // The let block captures the pending rule. Confirm clears ruleToTurnOff before calling
    // turnOffRule with that captured rule, so the dialog closes even though the call runs
    // afterwards.
    ruleToTurnOff?.let { rule ->
        AlertDialog(
            onDismissRequest = { ruleToTurnOff = null },
            containerColor = colors.panel,
            icon = { Icon(Icons.Filled.LockOpen, contentDescription = null, tint = colors.purpleLight) },
            title = { Text("Remove \"${rule.label}\" from the rule set?", color = colors.textPrimary) },
            text = {
                Text(
                    "Blocking is one set that protects the whole site, not a separate " +
                        "switch for each app. This removes this app's terms from the set " +
                        "everywhere, and anything this tool paused with it comes back — " +
                        "locally now, and on the other phones once they sync.",
                    color = colors.textSecondary,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        ruleToTurnOff = null
                        model.turnOffRule(rule)
                    },
                ) {
                    Text("Yes, unblock it", color = colors.purpleLight)
                }
            },
            dismissButton = {
                TextButton(onClick = { ruleToTurnOff = null }) { Text("Cancel", color = colors.textSecondary) }
            },
        )
    }
}

/**
 * There are two equal-width segments, and the selected one is filled with the brand gradient.
 */
@Composable
private fun TabSwitcher(
    tab: AppsTab,
    managedCount: Int,
    onSelect: (AppsTab) -> Unit,
) {
    val colors = LocalAppColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.card)
            .border(1.dp, colors.cardBorder, RoundedCornerShape(14.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Each entry pairs a tab with its label. Only the Managed label carries a count.
        listOf(
            AppsTab.MANAGED to "Managed ($managedCount)",
            AppsTab.ALL to "All apps",
        ).forEach { (t, label) ->
            val active = t == tab
            // Each segment is clickable even when it is already active. Tapping it calls onSelect
            // with the tab already selected.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .then(if (active) Modifier.background(brandGradient()) else Modifier)
                    .clickable { onSelect(t) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    color = if (active) Color.White else colors.textSecondary,
                    fontSize = 15.sp,
                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * This row is for the Managed tab. Its single button label depends on why the app is listed, and
 * the button always calls onRestore, whatever the label says.
 */
@Composable
internal fun ManagedAppRow(
    app: AppStatus,
    rule: BlockRule?,
    onRestore: () -> Unit,
) {
    val colors = LocalAppColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(GlassShape)
            .background(colors.card)
            .border(1.dp, colors.cardBorder, GlassShape)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Hidden apps get a dimmed icon at 55% opacity. Paused-only apps keep full opacity.
        AppIcon(app.icon, Modifier.size(46.dp).alpha(if (app.isHidden) 0.55f else 1f))
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = app.label,
                color = colors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = statusText(app),
                color = statusColor(app),
                fontSize = 13.sp,
            )
            // The rule attribution line appears only when the caller passed a rule for this
            // package.
            if (rule != null) {
                Text("By \"${rule.label}\"", color = colors.textSecondary, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.width(10.dp))
        // A rule outranks the app's own flags. For example, hidden and paused without a rule gives
        // "Restore", hidden only gives "Unhide", and paused only gives "Unpause". An app with
        // neither flag and no rule also falls through to "Unpause".
        val action = when {
            rule != null -> "Unblock"
            app.isHidden && app.isSuspended -> "Restore"
            app.isHidden -> "Unhide"
            else -> "Unpause"
        }
        GradientButton(
            onClick = onRestore,
            shape = RoundedCornerShape(12.dp),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 11.dp),
        ) {
            Text(
                action,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
internal fun AppRow(
    app: AppStatus,
    rule: BlockRule?,
    onClick: () -> Unit,
) {
    // clickable() precedes padding() so the ripple covers the whole row.
    val colors = LocalAppColors.current
    // This is the same hidden-or-paused test statusColor uses. The border turns translucent yellow
    // whenever the status text turns yellow.
    val needsAttention = app.isHidden || app.isSuspended
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(GlassShape)
            .background(colors.card)
            .border(
                1.dp,
                if (needsAttention) colors.yellow.copy(alpha = 0.35f) else colors.cardBorder,
                GlassShape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(app.icon, Modifier.size(42.dp).alpha(if (app.isHidden) 0.55f else 1f))
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = app.label,
                color = colors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The rule label is appended to the status on one line, which is ellipsized when it is
            // too long.
            Text(
                text = if (rule != null) "${statusText(app)} · by \"${rule.label}\"" else statusText(app),
                color = statusColor(app),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The chevron's "Options" description is what accessibility services announce for the
        // tappable row.
        Icon(Icons.Filled.ChevronRight, contentDescription = "Options", tint = colors.textSecondary)
    }
}

/**
 * One tint drives three parts of the option: the icon, a 10% alpha fill and a 30% alpha border.
 * Green and red options stay visually distinct.
 */
@Composable
internal fun SheetOption(
    icon: ImageVector,
    title: String,
    subtitle: String,
    tint: Color,
    onClick: () -> Unit,
) {
    val colors = LocalAppColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(tint.copy(alpha = 0.10f))
            .border(1.dp, tint.copy(alpha = 0.30f), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(28.dp))
        Spacer(Modifier.width(14.dp))
        Column {
            Text(title, color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = colors.textSecondary, fontSize = 13.sp)
        }
    }
}

/**
 * The flags give three outcomes. Managed tab without a search shows a green check, "No hidden or
 * paused apps" and a button. Any search shows SearchOff with "No apps match your search". All apps
 * without a search shows "No apps".
 */
@Composable
private fun EmptyState(
    hiddenTab: Boolean,
    searching: Boolean,
    onBrowseAll: () -> Unit,
) {
    val colors = LocalAppColors.current
    Box(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(
                imageVector = when {
                    // The check icon and green tint share the same condition as the extra text and
                    // button below. That combination appears only for an empty Managed tab with no
                    // search.
                    hiddenTab && !searching -> Icons.Outlined.CheckCircle
                    else -> Icons.Outlined.SearchOff
                },
                contentDescription = null,
                tint = if (hiddenTab && !searching) colors.green else colors.textSecondary,
                modifier = Modifier.size(52.dp),
            )
            Text(
                text = when {
                    searching -> "No apps match your search"
                    hiddenTab -> "No hidden or paused apps"
                    else -> "No apps"
                },
                color = colors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            if (hiddenTab && !searching) {
                Text(
                    text = "Every app on this phone works normally.",
                    color = colors.textSecondary,
                    fontSize = 14.sp,
                )
                Spacer(Modifier.height(4.dp))
                // The button only switches to the All apps tab through onBrowseAll. Hiding an app
                // is then done from that app's options sheet.
                GradientButton(
                    onClick = onBrowseAll,
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text("Hide an app", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * The branches are checked in order, so combined states win. A hidden system app reads "Hidden
 * from the home screen", not "System app · allowed".
 */
internal fun statusText(app: AppStatus): String = when {
    app.isHidden && app.isSuspended -> "Hidden and paused"
    app.isHidden -> "Hidden from the home screen"
    app.isSuspended -> "Paused — can't be opened"
    app.isSystem -> "System app · allowed"
    else -> "Allowed"
}

@Composable
internal fun statusColor(app: AppStatus): Color {
    val colors = LocalAppColors.current
    return if (app.isHidden || app.isSuspended) colors.yellow else colors.textSecondary
}

/**
 * A null bitmap falls back to a generic Android glyph. Both branches clip to the same 11dp rounded
 * shape, so rows line up either way.
 */
@Composable
internal fun AppIcon(bitmap: Bitmap?, modifier: Modifier = Modifier) {
    if (bitmap != null) {
        // Converted once per bitmap instead of on every recomposition.
        val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }
        Image(
            bitmap = imageBitmap,
            contentDescription = null,
            modifier = modifier.clip(RoundedCornerShape(11.dp)),
        )
    } else {
        val colors = LocalAppColors.current
        // The placeholder box takes its size from the caller's modifier. The glyph inside stays at
        // 24dp, whether the box is 42dp, 46dp or 64dp.
        Box(
            modifier = modifier
                .clip(RoundedCornerShape(11.dp))
                .background(colors.card),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Outlined.Android,
                contentDescription = null,
                tint = colors.textSecondary,
                modifier = Modifier.size(24.dp),
            )
        }
    }
}
