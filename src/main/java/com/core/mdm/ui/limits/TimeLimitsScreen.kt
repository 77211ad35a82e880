/*
 * Shows, adds, edits and removes per-app daily time allowances. TimeLimitsScreen turns the
 * collected RemotePolicies value into a package-to-minutes map with AppTimeLimits.readLimits. It
 * joins that map with today's usage and with the app list from AppInventory. It lists apps that
 * have a limit as LimitRow entries, above a searchable list of apps that have none. Tapping either
 * kind of row sets `editing`, which opens LimitDialog. Saving, or removing a limit (sent as 0
 * minutes), goes through RemotePolicies.setTimeLimit. Each resume re-checks usage access and bumps
 * a counter that reloads usage and the app list.
 */
package com.core.mdm.ui.limits

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.core.mdm.firebase.RemotePolicies
import com.core.mdm.policy.AppInventory
import com.core.mdm.policy.AppTimeLimits
import com.core.mdm.ui.theme.GradientButton
import com.core.mdm.ui.theme.LocalAppColors
import com.core.mdm.ui.theme.GlassShape
import com.core.mdm.ui.theme.siteBackground

/**
 * Full-screen composable for the time-limit list. The only way out is the back arrow, which calls
 * onNavigateBack.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimeLimitsScreen(onNavigateBack: () -> Unit) {
    val colors = LocalAppColors.current
    val context = LocalContext.current
    val policies by RemotePolicies.policies.collectAsState()

    // Checked once when first composed and kept by remember, so the permission query does not run
    // on every recomposition; the resume effect below refreshes it.
    var hasAccess by remember { mutableStateOf(AppTimeLimits.hasUsageAccess(context)) }
    var query by rememberSaveable { mutableStateOf("") }
    // Package name and display label of the app whose dialog is open; null means no dialog. Plain
    // remember is used, so an open dialog is not kept across a configuration change, unlike the
    // search query.
    var editing by remember { mutableStateOf<Pair<String, String>?>(null) } // pkg to label
    // Holds no meaning of its own: it only serves as a key, so incrementing it forces the usage
    // map and the app list to be rebuilt.
    var tick by remember { mutableIntStateOf(0) }

    // Re-check usage access and refresh usage on resume
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // The user may have granted or revoked usage access in system settings while away, so the
        // flag is re-read here rather than trusted from first composition.
        hasAccess = AppTimeLimits.hasUsageAccess(context)
        tick++
    }

    // Only re-parsed when the collected policies value changes. The result is used as a map from
    // package to minutes (`in`, `[]`, `toList()` pairs).
    val limits = remember(policies) { AppTimeLimits.readLimits(policies) }
    // Rebuilt when access changes, on each resume and when limits change. associateBy gives each
    // row an O(1) lookup by package, and if two entries share a package the last one wins.
    val usage = remember(hasAccess, tick, limits) {
        AppTimeLimits.todayUsage(context, limits).associateBy { it.pkg }
    }
    // Starts as an empty list and reloads whenever tick changes. Until the first load finishes,
    // labels fall back to package names and the add list is empty.
    val apps by produceState(initialValue = emptyList<Map<String, Any>>(), tick) {
        value = AppInventory.collect(context)
    }

    // Linear scan of the inventory. It returns the package name itself when the app is not listed
    // or its label is not a String.
    fun labelOf(pkg: String): String =
        apps.firstOrNull { it["pkg"] == pkg }?.get("label") as? String ?: pkg

    Scaffold(
        modifier = Modifier.siteBackground(), containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets.safeDrawing,
        topBar = {
            TopAppBar(
                title = {
                    Text("Time Limits", fontWeight = FontWeight.Bold, fontSize = 18.sp,
                        color = colors.textPrimary)
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = colors.textPrimary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.navyLight)
            )
        }
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The warning card is only added while usage access is missing. Limits can still be
            // edited without it.
            if (!hasAccess) {
                item {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(colors.yellow.copy(alpha = 0.10f), RoundedCornerShape(14.dp))
                            .border(1.dp, colors.yellow.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            "USAGE ACCESS NEEDED", fontSize = 13.sp,
                            fontWeight = FontWeight.Bold, letterSpacing = 1.sp, color = colors.yellow
                        )
                        Text(
                            "Time limits can only be enforced once “Time Limits” usage access is " +
                                "allowed for this app. The app needs that permission so the device can " +
                                "detect when an app’s daily allowance is used up.",
                            fontSize = 13.sp, color = colors.textSecondary
                        )
                        // The result of this button is seen when the screen resumes, through the
                        // ON_RESUME effect that re-reads hasAccess.
                        Button(
                            onClick = { AppTimeLimits.openUsageAccessSettings(context) },
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = colors.accent)
                        ) { Text("Allow usage access", fontWeight = FontWeight.Bold) }
                    }
                }
            }

            item {
                Text("Set a daily allowance for individual apps.",
                    fontSize = 12.sp, color = colors.textMuted)
            }

            // Currently limited apps
            if (limits.isNotEmpty()) {
                item { SectionHeader("APPS WITH A LIMIT") }
                // Keys are prefixed "lim-" here and "add-" below, so the two sections can never
                // produce the same LazyColumn key for one package.
                items(limits.toList(), key = { "lim-${it.first}" }) { (pkg, minutes) ->
                    LimitRow(
                        label = labelOf(pkg), pkg = pkg, limit = minutes,
                        used = usage[pkg]?.usedMinutes, paused = usage[pkg]?.paused == true,
                        onEdit = { editing = pkg to labelOf(pkg) },
                        onRemove = {
                            RemotePolicies.setTimeLimit(context, pkg, 0)
                            if (editing?.first == pkg) editing = null
                        }
                    )
                }
            }

            // Add a limit
            item { SectionHeader("ADD A LIMIT") }
            // The query is kept with rememberSaveable, so the search text survives recreation. It
            // filters the list below on every keystroke.
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = { Text("Search apps", color = colors.textMuted) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = colors.textPrimary,
                        unfocusedTextColor = colors.textPrimary,
                        focusedBorderColor = colors.accent,
                        unfocusedBorderColor = colors.cardBorder
                    ),
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // Entries without a String package are dropped, and so are apps that already have a
            // limit, so an app appears in only one section. A blank query keeps everything else.
            // Otherwise label or package must contain the query, ignoring case: query "map"
            // matches a label "Maps" or a package containing "maps".
            items(
                apps.filter { app ->
                    val pk = app["pkg"] as? String ?: return@filter false
                    if (pk in limits) return@filter false
                    query.isBlank() ||
                        (app["label"] as? String ?: "").contains(query, true) ||
                        pk.contains(query, true)
                },
                key = { "add-${it["pkg"]}" }
            ) { app ->
                val pk = app["pkg"] as? String ?: return@items
                val name = app["label"] as? String ?: pk
                // Tapping the row opens the dialog for an app with no limit yet, which then starts
                // at the 60-minute default.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.card, RoundedCornerShape(12.dp))
                        .border(1.dp, colors.cardBorder, RoundedCornerShape(12.dp))
                        .clickable { editing = pk to name }
                        .padding(horizontal = 12.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Outlined.Timer, null, tint = colors.textMuted,
                        modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(name, fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
                            color = colors.textPrimary, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                        Text(pk, fontSize = 10.sp, color = colors.textMuted, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }

    // The dialog is composed outside the Scaffold while editing is non-null. Both save and dismiss
    // clear editing, which removes it. An app without a limit opens at 60 minutes.
    editing?.let { (pkg, name) ->
        val current = limits[pkg] ?: 60
        LimitDialog(
            label = name, limit = current,
            onDismiss = { editing = null },
            onSave = { minutes ->
                RemotePolicies.setTimeLimit(context, pkg, minutes)
                editing = null
            }
        )
    }
}

/**
 * One limited app: tapping the row edits, and the trash icon removes. The yellow background and
 * border mark an app whose allowance is used up today (paused).
 */
@Composable
internal fun LimitRow(
    label: String, pkg: String, limit: Int, used: Int?, paused: Boolean,
    onEdit: () -> Unit, onRemove: () -> Unit
) {
    val colors = LocalAppColors.current
    Row(
        Modifier
            .fillMaxWidth()
            .clip(GlassShape)
            .background(if (paused) colors.yellow.copy(alpha = 0.08f) else colors.card)
            .border(1.dp, if (paused) colors.yellow.copy(alpha = 0.35f) else colors.cardBorder, GlassShape)
            .clickable(onClick = onEdit)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(label, fontWeight = FontWeight.SemiBold, fontSize = 15.sp,
                color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Paused wins over usage figures, and usage wins over the bare limit. With used 45 and
            // limit 60, the text reads "45 of 60 min used today". With no usage data, it reads "60
            // min a day".
            Text(
                text = when {
                    paused -> "Paused — $limit min used up today"
                    used != null -> "$used of $limit min used today"
                    else -> "$limit min a day"
                },
                fontSize = 12.sp,
                color = if (paused) colors.yellow else colors.textSecondary
            )
            // The bar is shown only when usage is known. limit > 0 keeps the division below from
            // dividing by zero.
            if (used != null && limit > 0) {
                Spacer(Modifier.height(6.dp))
                // Ratio clamped to 0..1: 90 of 60 minutes gives 1.5, which is drawn as a full bar.
                LinearProgressIndicator(
                    progress = { (used.toFloat() / limit).coerceIn(0f, 1f) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(5.dp)
                        .clip(RoundedCornerShape(99.dp)),
                    color = if (paused) colors.yellow else colors.accent2,
                    trackColor = colors.cardBorder
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        IconButton(onClick = onRemove) {
            Icon(Icons.Outlined.Delete, "Remove limit",
                modifier = Modifier.size(20.dp), tint = colors.textSecondary)
        }
    }
}

/**
 * Modal editor for one app's daily minutes. It reports a value through onSave only when that value
 * lies between 1 and 1440.
 */
@Composable
private fun LimitDialog(
    label: String, limit: Int, onDismiss: () -> Unit, onSave: (Int) -> Unit
) {
    // Seeded from limit when the dialog enters composition. After that it holds whatever the user
    // types or picks.
    var text by remember { mutableStateOf(limit.toString()) }
    val colors = LocalAppColors.current
    // Empty text parses to 0, which leaves SAVE disabled.
    val minutes = text.toIntOrNull() ?: 0
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Outlined.Timer, null, tint = colors.cyan) },
        title = { Text("Daily limit for $label", color = colors.textPrimary, fontSize = 18.sp) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("How many minutes a day may this app be used?",
                    fontSize = 13.sp, color = colors.textSecondary)
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.filter(Char::isDigit).take(4) },
                    suffix = { Text("min", color = colors.textSecondary) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = colors.textPrimary,
                        unfocusedTextColor = colors.textPrimary,
                        cursorColor = colors.accent,
                        focusedBorderColor = colors.accent,
                        unfocusedBorderColor = colors.cardBorder
                    )
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each preset chip replaces the typed text outright. All four presets fall
                    // inside the 1..1440 range that SAVE accepts.
                    listOf(15, 30, 60, 120).forEach { m ->
                        SuggestionChip(
                            onClick = { text = m.toString() },
                            label = { Text("${m}m", fontSize = 11.sp) },
                            colors = SuggestionChipDefaults.suggestionChipColors(
                                containerColor = colors.card, labelColor = colors.textSecondary
                            )
                        )
                    }
                }
            }
        },
        confirmButton = {
            GradientButton(
                onClick = { onSave(minutes) },
                enabled = minutes in 1..1440,
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp)
            ) { Text("SAVE", fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("CANCEL", color = colors.textMuted) }
        },
        containerColor = colors.panel
    )
}

/** Bold, letter-spaced section header in the accent colour. */
@Composable
private fun SectionHeader(text: String) {
    // The top padding adds to the LazyColumn's 10 dp item spacing, which sets each header a little
    // apart from the section above it.
    val colors = LocalAppColors.current
    Text(
        text = text,
        modifier = Modifier.padding(top = 6.dp),
        color = colors.accent2,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.2.sp
    )
}
