/*
 * Builds the Content Filter screen from FilterViewModel's state flow. Every switch, list edit and
 * save calls a model method; the model saves the change, reloads, and publishes a new
 * FilterUiState that recomposes the screen. Two one-shot fields drive effects: snackbar is shown
 * and then cleared, and vpnConsent launches the system consent activity, whose result goes back to
 * onVpnConsentResult. Small action and content objects are remembered per model so they survive
 * recomposition. Each DomainListCard keeps its own typed text and expanded flag in saveable state.
 */
package com.core.mdm.ui.filter

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.PlaylistAddCheck
import androidx.compose.material.icons.outlined.VpnLock
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.core.mdm.ui.dashboard.PolicyCard
import com.core.mdm.ui.dashboard.PolicyDivider
import com.core.mdm.ui.dashboard.PolicyToggleRow
import com.core.mdm.ui.dashboard.mdmTextFieldColors
import com.core.mdm.ui.theme.LocalAppColors
import com.core.mdm.ui.theme.siteBackground

/**
 * Content Filter screen: filter and dummy browser switches, default blocklist, import from a URL,
 * blocked and allowed domains, and the DNS server. All changes go through [FilterViewModel].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FilterScreen(
    onNavigateBack: () -> Unit,
    model: FilterViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED. The State
    // object itself is kept so ImportBlocklistContent can read the live value later, not just this
    // snapshot.
    val stateHolder = model.state.collectAsStateWithLifecycle()
    // A plain snapshot for this composition; each new emission recomposes the screen and reassigns
    // it.
    val state = stateHolder.value
    // remember keeps one SnackbarHostState across recompositions; a fresh one would drop the
    // message being shown.
    val snackbarHost = remember { SnackbarHostState() }
    val c = LocalAppColors.current

    // Shows the snackbar, then clears the message so the same text can come again.
    LaunchedEffect(state.snackbar) {
        // The effect is keyed on the message text, and a null message does nothing. showSnackbar
        // suspends until the snackbar is dismissed or times out, so clearSnackbar runs only after
        // that. If the same text is set again before it is cleared, the key is unchanged and the
        // effect does not restart.
        state.snackbar?.let { msg ->
            snackbarHost.showSnackbar(msg)
            model.clearSnackbar()
        }
    }

    // The system's VPN consent dialog, launched whenever the model asks for it.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Only RESULT_OK counts as consent. Any other code, such as backing out of the dialog, is
        // a refusal, and the model then turns the filter off again.
        model.onVpnConsentResult(it.resultCode == Activity.RESULT_OK)
    }
    // Keyed on the Intent, so launch runs once per new request. onVpnConsentResult resets
    // vpnConsent to null, so a later request changes the key again.
    LaunchedEffect(state.vpnConsent) { state.vpnConsent?.let { consent.launch(it) } }

    // The action objects are remembered per model instance, so the same callable is passed on
    // every recomposition; a new model gives new actions.
    val toggleFilter = remember(model) { ToggleFilterAction(model) }
    val toggleDummyBrowser = remember(model) { ToggleDummyBrowserAction(model) }
    val setUseDefault = remember(model) { SetUseDefaultBlocklistAction(model) }
    // Also keyed on stateHolder, because the content reads stateHolder.value while composing and
    // must hold the live State, not the snapshot.
    val importContent = remember(model, stateHolder) { ImportBlocklistContent(model, stateHolder) }

    // The transparent container lets siteBackground show through. safeDrawing insets keep content
    // clear of system bars and cutouts; the padding given to the body carries those insets plus
    // the top bar.
    Scaffold(
        modifier = Modifier.siteBackground(),
        topBar = {
            TopAppBar(
                title = titleRow,
                // The piece classes are called inside lambdas: a class can't be passed as a composable lambda.
                navigationIcon = { remember(onNavigateBack) { FilterScreenBackButton(onNavigateBack) }() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = c.navyLight),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHost, snackbar = filterSnackbar) },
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
            // Each switch shows the saved value from state, not a local flag, so it flips only
            // after the model has saved and reloaded. For the DNS filter, the switch therefore
            // reads on while consent is pending, because the model saves enabled before asking.
            PolicyCard(Icons.Outlined.VpnLock, "Protection", c.green) {
                PolicyToggleRow(
                    Icons.Outlined.VpnLock,
                    "DNS filter",
                    "Answers blocked domains through a local VPN",
                    state.isFilterEnabled,
                ) { toggleFilter() }
                PolicyDivider()
                // Turning the dummy browser on posts a snackbar when another browser can still
                // open links.
                PolicyToggleRow(
                    Icons.Outlined.Language,
                    "Dummy browser",
                    "Web links open a \"browsing is off\" page",
                    state.isDummyBrowserEnabled,
                ) { toggleDummyBrowser() }
                PolicyDivider()
                PolicyToggleRow(
                    Icons.Outlined.PlaylistAddCheck,
                    "Default blocklist",
                    "Built-in list of ad and tracking domains",
                    state.useDefaultBlocklist,
                    setUseDefault,
                )
            }

            // with(importContent) brings the class's ColumnScope.Content extension into reach. It
            // compiles only because the card's content lambda supplies a ColumnScope receiver.
            PolicyCard(Icons.Outlined.CloudDownload, "Import Blocklist", c.cyan) {
                with(importContent) { Content() }
            }

            // Both lists arrive from the model already sorted. Add and remove are function
            // references; each call saves to the repository and reloads the list, which also
            // updates the count in the card title.
            DomainListCard(
                Icons.Outlined.Block, "Blocked Domains", c.red,
                "Blocked with their subdomains", "ads.example.com",
                state.blockedDomains, model::addBlocked, model::removeBlocked,
            )
            DomainListCard(
                Icons.Outlined.CheckCircle, "Allowed Domains", c.green,
                "Never blocked, nor their subdomains", "school.example.org",
                state.allowedDomains, model::addAllowed, model::removeAllowed,
            )

            // Field text starts from the saved server and follows it after each save.
            var dns by rememberSaveable(state.upstreamDns) { mutableStateOf(state.upstreamDns) }
            PolicyCard(Icons.Outlined.Dns, "DNS Server", c.purple) {
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Uri keyboard type offers keys suited to addresses such as 1.1.1.1. The only
                    // check before saving is the Save button's enabled rule.
                    OutlinedTextField(
                        value = dns,
                        onValueChange = { dns = it },
                        modifier = Modifier.weight(1f),
                        label = dnsIpLabel,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                        singleLine = true,
                        colors = mdmTextFieldColors(),
                    )
                    OutlinedButton(
                        onClick = { model.setUpstreamDns(dns) },
                        modifier = Modifier.padding(start = 8.dp),
                        enabled = dns.isNotBlank() && dns.trim() != state.upstreamDns,
                    ) { with(OutlinedButtonLabel("Save")) { Content() } }
                }
            }
            // Extra space at the end, so the last card can scroll clear of the bottom edge.
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** A domain list: a field with Add, and the list itself behind a Show/Hide button. */
@Composable
private fun DomainListCard(
    icon: ImageVector,
    title: String,
    color: Color,
    subtitle: String,
    placeholder: String,
    domains: List<String>,
    onAdd: (String) -> Unit,
    onRemove: (String) -> Unit,
) {
    // Both values survive recomposition and configuration changes. Each DomainListCard call site
    // has its own slot, so the blocked and allowed cards never share text or expansion.
    var input by rememberSaveable { mutableStateOf("") }
    var expanded by rememberSaveable { mutableStateOf(false) }
    // The title carries the count, for example "Blocked Domains (3)", and updates whenever the
    // model reloads the list.
    PolicyCard(icon, "$title (${domains.size})", color) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f),
                placeholder = { DomainListCardPlaceholderText(placeholder)() },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
                colors = mdmTextFieldColors(),
            )
            // The trimmed text is passed on, so " ads.example.com " arrives as "ads.example.com".
            // The field is cleared at once, without waiting for the model. Whitespace-only input
            // keeps the button disabled, and no format or duplicate check happens here.
            TextButton(
                onClick = {
                    onAdd(input.trim())
                    input = ""
                },
                enabled = input.isNotBlank(),
                content = { DomainListCardAddLabel(color)(this) },
            )
        }
        // Only flips the local expanded flag; the list starts hidden.
        OutlinedButton(
            onClick = { expanded = !expanded },
            modifier = Modifier.padding(start = 16.dp, bottom = 8.dp),
        ) { with(OutlinedButtonLabel(if (expanded) "Hide list" else "Show list")) { Content() } }
        // Animates the list in and out; once the exit animation ends, the domains content leaves
        // composition.
        AnimatedVisibility(
            visible = expanded,
            content = { DomainListCardDomainsContent(subtitle, domains, onRemove)(this) },
        )
    }
}
