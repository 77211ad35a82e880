/*
 * Renders the content-blocking settings as one lazy list driven by GuardPolicy.state. The list
 * holds a heading per app from ContentRules.byApp, with a switch for each of its sections, then
 * the WebView guard switch, then, while the guard is on, one row per installed app. The installed
 * apps are collected once on the IO dispatcher and start as an empty list. The switches keep no
 * local state: they call RemotePolicies, and the new values show only when the collected policy
 * changes.
 */
package com.core.mdm.ui.content

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.core.mdm.content.ContentRules
import com.core.mdm.content.GuardPolicy
import com.core.mdm.firebase.RemotePolicies
import com.core.mdm.policy.AppInventory
import com.core.mdm.ui.theme.AppColors
import com.core.mdm.ui.theme.GlassShape
import com.core.mdm.ui.theme.GlassSwitch
import com.core.mdm.ui.theme.LocalAppColors
import com.core.mdm.ui.theme.siteBackground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Block parts of apps: one switch per section of each app in [ContentRules], plus the WebView
 * guard and the apps allowed to show web pages while it is on. Every change goes through
 * [RemotePolicies], which enforces it via [GuardPolicy] and writes it back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContentRulesScreen(onNavigateBack: () -> Unit) {
    val c = LocalAppColors.current
    val cx = LocalContext.current
    val policy by GuardPolicy.state.collectAsState()
    // produceState has no keys, so the inventory is gathered once per entry into the composition
    // and not refreshed while the screen stays open.
    val apps by produceState(initialValue = emptyList<Map<String, Any>>()) {
        value = withContext(Dispatchers.IO) { AppInventory.collect(cx) }
    }
    // One callback shared by every section switch; it sends the section id and the new checked
    // state to RemotePolicies under the blocked-sections key.
    val onSection: (String, Boolean) -> Unit = { id, on ->
        RemotePolicies.setListItem(cx, ContentRules.KEY_BLOCKED_SECTIONS, id, on)
    }
    // Rebuilt on each recomposition from the current apps and allowed list, so its rows follow the
    // latest inventory and policy.
    val webViewItem = WebViewListItem(apps, c, policy.webviewAllowed) { pkg, allowed ->
        RemotePolicies.setListItem(cx, ContentRules.KEY_WEBVIEW_ALLOWED, pkg, allowed)
    }

    Scaffold(
        modifier = Modifier.siteBackground(),
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets.safeDrawing,
        topBar = {
            TopAppBar(
                title = { BlockPartsTitle(c) },
                navigationIcon = { NavigationIconButton(onNavigateBack, c) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = c.navyLight),
            )
        },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { SectionDescription(c) }
            // Lazy list keys must be unique: headings use "app-" plus the app name and the guard
            // row uses "webview", so they must not collide with section ids or package keys.
            ContentRules.byApp().forEach { (app, sections) ->
                item(key = "app-$app") {
                    Text(app, color = c.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                items(
                    sections.size,
                    key = ItemKeyLookup(sections) { it.id },
                    contentType = ContentTypeLookup(sections) { "section" },
                ) { i ->
                    val s = sections[i]
                    // checked is read from the policy, so a switch moves only after
                    // GuardPolicy.state reflects the change.
                    SwitchRow(c, s.label, s.description, s.id in policy.blockedSections, onSection.SectionToggleCallback(s))
                }
            }
            // The guard switch writes only the guard key; the allowed-apps entries are untouched
            // here.
            item(key = "webview") {
                SwitchRow(
                    c, "Block web pages inside apps", "Closes in-app browsers, except in the apps allowed below",
                    policy.webviewGuard,
                ) { RemotePolicies.set(cx, ContentRules.KEY_WEBVIEW_GUARD, it) }
            }
            // The per-app rows exist only while the guard is on, and turning it off simply drops
            // them from the list.
            if (policy.webviewGuard) {
                // Every inventory map must hold a String under "pkg", because the key lambda casts
                // it directly.
                items(
                    apps.size,
                    key = WebViewListKey({ (it as Map<*, *>)["pkg"] as String }, apps),
                    contentType = WebViewListContentType(DefaultContentType(), apps),
                ) { i -> with(webViewItem) { invoke(i) } }
            }
        }
    }
}

/** A card-like row: title and description on the left, a switch on the right. */
@Composable
private fun SwitchRow(c: AppColors, title: String, description: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Clip comes before background so the fill follows GlassShape; padding comes last so the text
    // sits inside the 1 dp border.
    Row(
        Modifier.fillMaxWidth().clip(GlassShape).background(c.card).border(1.dp, c.cardBorder, GlassShape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the text take all remaining width, so the switch stays at the right edge
        // and long descriptions wrap.
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = c.textPrimary)
            Text(description, fontSize = 12.sp, color = c.textSecondary)
        }
        Spacer(Modifier.width(10.dp))
        GlassSwitch(checked = checked, onCheckedChange = onChange)
    }
}
