/*
 * Filters SettingsCatalog entries by a typed query and lists them as card rows. The query lives in
 * saveable state. Results are recomputed from SettingsCatalog.search only when the query changes.
 * The dashboard view model's state is passed down so rows for local settings can show their
 * current ON/OFF value. Each row's trailing marker and whether it reacts to taps depend on the
 * entry's kind: only SCREEN entries that carry a route call onNavigate.
 */
package com.core.mdm.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.core.mdm.ui.dashboard.DashboardUiState
import com.core.mdm.ui.dashboard.DashboardViewModel
import com.core.mdm.ui.dashboard.mdmTextFieldColors
import com.core.mdm.ui.search.SettingsCatalog.Kind
import com.core.mdm.ui.theme.GlassShape
import com.core.mdm.ui.theme.LocalAppColors
import com.core.mdm.ui.theme.siteBackground

/**
 * Searches [SettingsCatalog]: a local setting shows its current value, a screen opens through
 * [onNavigate] with its route, a remote one says it is switched from the website.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsSearchScreen(
    onNavigateBack: () -> Unit,
    onNavigate: (String) -> Unit,
    viewModel: DashboardViewModel = viewModel(),
) {
    val c = LocalAppColors.current
    // Only the LOCAL rows read this, and they recompose whenever the dashboard state emits.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the typed text across configuration changes and saved-state restore,
    // so the same results come back with it.
    var query by rememberSaveable { mutableStateOf("") }
    // Keyed on the query, so search runs once per change to the text rather than on every
    // recomposition, such as each dashboard state emission. What a blank query returns is left to
    // search.
    val results = remember(query) { SettingsCatalog.search(query) }

    Scaffold(
        modifier = Modifier.siteBackground(),
        topBar = {
            TopAppBar(
                title = { Text("Search settings") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = c.textSecondary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = c.navyLight),
            )
        },
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The search field is the list's first item, so it scrolls away with the results.
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = { Text("Search settings") },
                    leadingIcon = { Icon(Icons.Filled.Search, null, tint = c.textSecondary) },
                    singleLine = true,
                    colors = mdmTextFieldColors(),
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The no-match line needs a non-blank query, so an empty or all-space query with no
            // results shows nothing under the field. The quoted text is trimmed: "  wifi " shows
            // as "wifi".
            if (query.isNotBlank() && results.isEmpty()) {
                item { Text("No settings match \"${query.trim()}\"", color = c.textSecondary, fontSize = 13.sp) }
            }
            // No item keys: the catalog doesn't promise unique keys.
            items(results) { entry -> ResultRow(entry, state, onNavigate) }
        }
    }
}

/**
 * Renders one entry as a glass card with category, title and subtitle, plus a trailing marker
 * chosen by kind. LOCAL shows its live ON/OFF value, REMOTE a WEBSITE tag, and SCREEN an arrow.
 */
@Composable
private fun ResultRow(entry: SettingsCatalog.Entry, state: DashboardUiState, onNavigate: (String) -> Unit) {
    val c = LocalAppColors.current
    // Read once into a local so the null check below lets the click lambda use it as non-null.
    val route = entry.route
    // The row is clickable only for a SCREEN entry with a non-null route. A SCREEN without a route
    // still shows the arrow but ignores taps, and the other kinds never react. Clipping comes
    // before the background so the fill follows GlassShape.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(GlassShape)
            .background(c.card)
            .border(1.dp, c.cardBorder, GlassShape)
            .then(if (entry.kind == Kind.SCREEN && route != null) Modifier.clickable { onNavigate(route) } else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text column all the width the trailing marker leaves.
        Column(Modifier.weight(1f)) {
            // Category in capitals, as a small spaced label above the title.
            Text(entry.category.uppercase(), color = c.textMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            Text(entry.title, color = c.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(entry.subtitle, color = c.textSecondary, fontSize = 12.sp)
        }
        when (entry.kind) {
            Kind.LOCAL -> {
                // Looked up through SettingsCatalog.localValue by the entry's key in the current
                // dashboard state, so it changes as that state emits. It is display only: the row
                // cannot toggle it.
                val on = SettingsCatalog.localValue(state, entry.key)
                Text(if (on) "ON" else "OFF", color = if (on) c.green else c.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            // Remote settings have no value on the device, so only a tag is shown.
            Kind.REMOTE -> Text("WEBSITE", color = c.textMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            Kind.SCREEN -> Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = c.textSecondary)
        }
    }
}
