/*
 * Keeps the Content Filter screen's FilterUiState in a StateFlow and applies each user action to
 * FilterSettings or BlocklistRepository, then calls reload to copy the saved values back into the
 * state. Only blocklistUrl, isFetching, vpnConsent and snackbar live in the state alone. Turning
 * the filter on takes two steps: requestToggleFilter may publish a consent Intent, and the screen
 * must answer through onVpnConsentResult. The blocklist import runs in viewModelScope and reports
 * through snackbar.
 */
package com.core.mdm.ui.filter

import android.app.Application
import android.net.VpnService
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.core.mdm.browser.BlockedLinkActivity
import com.core.mdm.vpn.BlocklistRepository
import com.core.mdm.vpn.DnsFilterLauncher
import com.core.mdm.vpn.FilterSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Content Filter screen: switches the DNS filter and the dummy browser, and edits the lists and
 * the DNS server in [BlocklistRepository]. Every change is saved at once and read back into
 * [state].
 */
class FilterViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The Application is kept as the Context for the launcher, VpnService.prepare and the browser
     * check.
     */
    private val app = application
    private val settings = FilterSettings.getInstance(application)
    private val repo = BlocklistRepository.getInstance(application)

    /**
     * blocklistUrl is seeded once from the repository here. reload never touches it, so typed text
     * stays until the user edits it or the import is cleared.
     */
    private val _state = MutableStateFlow(FilterUiState(blocklistUrl = repo.blocklistUrl))
    val state: StateFlow<FilterUiState> = _state.asStateFlow()

    init {
        reload()
    }

    /**
     * Copies every saved value into the state and leaves blocklistUrl, isFetching, vpnConsent and
     * snackbar as they are. Lists are sorted so the screen's order does not depend on the
     * repository's.
     */
    private fun reload() = _state.update {
        it.copy(
            isFilterEnabled = settings.enabled,
            isDummyBrowserEnabled = settings.dummyBrowserRunning.value,
            useDefaultBlocklist = repo.useDefaultBlocklist,
            blockedDomains = repo.customBlocked.sorted(),
            allowedDomains = repo.whitelist.sorted(),
            upstreamDns = repo.upstreamDns,
            importedCount = repo.importedCount,
        )
    }

    private fun message(text: String) = _state.update { it.copy(snackbar = text) }

    fun clearSnackbar() = _state.update { it.copy(snackbar = null) }

    /** Off: stop the tunnel. On: start it, asking the screen for VPN consent first if needed. */
    fun requestToggleFilter() {
        // The saved settings flag, not the tunnel itself, decides which way the toggle goes.
        if (settings.enabled) {
            settings.enabled = false
            DnsFilterLauncher.stop(app)
        } else {
            // enabled is saved as true before consent, so the switch shows on while the dialog is
            // up; a refusal turns it off in onVpnConsentResult.
            settings.enabled = true
            // prepare returns null when this app already holds the VPN permission, and an Intent
            // for the system dialog otherwise.
            val consent = VpnService.prepare(app)
            if (consent != null) _state.update { it.copy(vpnConsent = consent) }
            else DnsFilterLauncher.startIfEnabled(app)
        }
        reload()
    }

    /** Answer of the consent dialog shown for [FilterUiState.vpnConsent]. */
    fun onVpnConsentResult(granted: Boolean) {
        // The Intent is cleared first, so the screen's launch effect cannot fire again for the
        // same request.
        _state.update { it.copy(vpnConsent = null) }
        if (granted) {
            DnsFilterLauncher.startIfEnabled(app)
        } else {
            settings.enabled = false
            message("The filter needs the VPN permission")
        }
        reload()
    }

    /** Makes [BlockedLinkActivity] the web link handler, or stops it being one. */
    fun requestToggleDummyBrowser() {
        val on = !settings.dummyBrowserRunning.value
        settings.setDummyBrowserEnabled(on)
        // The warning shows only when turning on; the setting is saved either way.
        if (on && BlockedLinkActivity.hasOtherBrowser(app)) {
            message("Another browser can still open links")
        }
        reload()
    }

    fun setUseDefaultBlocklist(on: Boolean) {
        repo.useDefaultBlocklist = on
        reload()
    }

    fun setUrl(url: String) = _state.update { it.copy(blocklistUrl = url) }

    /** Imports the list at the typed URL, replacing the imported domains; failures show their message. */
    fun fetchBlocklist() {
        // The URL is read and trimmed before the coroutine starts, so edits typed during the fetch
        // do not change which list is fetched.
        val url = _state.value.blocklistUrl.trim()
        _state.update { it.copy(isFetching = true) }
        viewModelScope.launch {
            repo.fetchFromUrl(url)
                .onSuccess { count ->
                    repo.blocklistUrl = url
                    // The URL is saved only on success, so a failed URL stays in the field but not
                    // in the repository. The count uses grouped digits, as on the import card.
                    message(String.format("Imported %,d domains", count))
                }
                .onFailure { message("Import failed: ${it.message}") }
            // isFetching is cleared after either outcome, which re-enables the Fetch and Clear
            // buttons.
            _state.update { it.copy(isFetching = false) }
            reload()
        }
    }

    fun clearImported() {
        repo.clearImported()
        // Clearing also forgets the saved URL and empties the field.
        repo.blocklistUrl = ""
        setUrl("")
        message("Imported domains cleared")
        reload()
    }

    fun addBlocked(domain: String) {
        repo.addBlocked(domain)
        reload()
    }

    fun removeBlocked(domain: String) {
        repo.removeBlocked(domain)
        reload()
    }

    fun addAllowed(domain: String) {
        repo.addWhitelisted(domain)
        reload()
    }

    fun removeAllowed(domain: String) {
        repo.removeWhitelisted(domain)
        reload()
    }

    /** The tunnel reads the upstream on every lookup, so a new server applies without a restart. */
    fun setUpstreamDns(dns: String) {
        // Stored trimmed; the screen's Save check compares its trimmed text against this value.
        repo.upstreamDns = dns.trim()
        message("DNS server set to ${dns.trim()}")
        reload()
    }
}
