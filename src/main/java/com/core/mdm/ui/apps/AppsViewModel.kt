/*
 * Holds the state of an installed-apps screen and turns user actions into device changes and
 * remote policy updates. Each action runs in viewModelScope: it calls the repository to hide,
 * unhide, suspend or unsuspend a package, mirrors the change to RemotePolicies, and then patches
 * that app in the single AppsUiState flow and sets a snackbar message. loadApps refetches the list
 * and recomputes which packages active remote rules cover. clearAllEnforcements uses that map to
 * leave those packages untouched.
 */
package com.core.mdm.ui.apps

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.core.mdm.data.PolicyRepository
import com.core.mdm.firebase.RemotePolicies
import com.core.mdm.policy.AppBlocker
import com.core.mdm.policy.AppStatus
import com.core.mdm.policy.DevicePolicyHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppsViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = PolicyRepository.getInstance(application)

    /**
     * All state changes go through update on this private flow, and the UI only sees the read-only
     * view below.
     */
    private val _uiState = MutableStateFlow(AppsUiState())
    val uiState: StateFlow<AppsUiState> = _uiState.asStateFlow()

    // Stays true until the first load completes; used to decide whether to open on the
    // full list when no app is hidden or paused yet.
    private var firstLoad = true

    init {
        loadApps()
    }

    fun loadApps() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            val apps = repo.getInstalledApps(true)
            _uiState.update { state ->
                // First load: if nothing is hidden/paused yet, show the full list.
                val showAll = firstLoad && apps.none { it.isHidden || it.isSuspended }
                state.copy(
                    apps = apps,
                    isLoading = false,
                    rules = computeRules(),
                    tab = if (showAll) AppsTab.ALL else state.tab
                )
            }
            // This is cleared only after the first fetch has been applied. Later reloads, such as
            // the one from turnOffRule, keep whichever tab the user last chose.
            firstLoad = false
        }
    }

    fun setTab(tab: AppsTab) = _uiState.update { it.copy(tab = tab) }

    fun setSearchQuery(query: String) = _uiState.update { it.copy(searchQuery = query) }

    fun setShowSystemApps(show: Boolean) = _uiState.update { it.copy(showSystemApps = show) }

    fun setHidden(app: AppStatus, hidden: Boolean) {
        viewModelScope.launch {
            if (hidden) repo.hideApp(app.packageName) else repo.unhideApp(app.packageName)
            RemotePolicies.setListItem(getApplication(), "hiddenPackages", app.packageName, hidden)
            // The list is patched locally instead of refetched. The app's current isSuspended is
            // passed through, so only the hidden flag changes. For example, hiding a paused app
            // gives hidden=true and suspended=true.
            refreshApp(app.packageName, hidden = hidden, suspended = app.isSuspended)
            toast(if (hidden) "${app.label} hidden from the home screen" else "${app.label} is visible again")
        }
    }

    fun setPaused(app: AppStatus, paused: Boolean) {
        viewModelScope.launch {
            if (paused) repo.suspendApp(app.packageName) else repo.unsuspendApp(app.packageName)
            RemotePolicies.setAppBlocked(getApplication(), app.packageName, paused)
            // This mirrors setHidden, except the current isHidden is kept and only the suspended
            // flag takes the new value.
            refreshApp(app.packageName, hidden = app.isHidden, suspended = paused)
            toast(if (paused) "${app.label} paused — it can't be opened" else "${app.label} can be used again")
        }
    }

    fun restore(app: AppStatus) {
        viewModelScope.launch {
            // Each flag is cleared only if it is set, so a hidden but not paused app gets no
            // unsuspend call and no blocked-app update.
            if (app.isHidden) {
                repo.unhideApp(app.packageName)
                RemotePolicies.setListItem(getApplication(), "hiddenPackages", app.packageName, false)
            }
            if (app.isSuspended) {
                repo.unsuspendApp(app.packageName)
                RemotePolicies.setAppBlocked(getApplication(), app.packageName, false)
            }
            refreshApp(app.packageName, hidden = false, suspended = false)
            toast("${app.label} restored")
        }
    }

    // Turns off the remote policy behind this rule, then reloads.
    fun turnOffRule(rule: BlockRule) {
        // This runs on the caller's thread without a coroutine. loadApps then recomputes rules
        // from RemotePolicies.policies, so the rule disappears only once that snapshot reflects
        // the change.
        RemotePolicies.set(getApplication(), rule.policyKey, false)
        toast("${rule.label} turned off")
        loadApps()
    }

    fun clearAllEnforcements() {
        viewModelScope.launch {
            // Packages in the rules map are skipped, so apps enforced by an active rule stay
            // hidden or suspended on the device. The remote blocked list and hiddenPackages are
            // still cleared for everything.
            _uiState.value.managedApps
                .filter { it.packageName !in _uiState.value.rules }
                .forEach { app ->
                    if (app.isHidden) repo.unhideApp(app.packageName)
                    if (app.isSuspended) repo.unsuspendApp(app.packageName)
                }
            RemotePolicies.clearBlockedApps(getApplication())
            RemotePolicies.record(getApplication(), "hiddenPackages", emptyList<String>())
            loadApps()
            // loadApps only launches a new coroutine, so this message is set first. The reload's
            // copy then keeps it.
            toast("All apps restored")
        }
    }

    fun clearSnackbar() = _uiState.update { it.copy(snackbarMessage = null) }

    // Derive which packages are enforced by active remote policies. A package covered by
    // more than one rule keeps the last one applied.
    private fun computeRules(): Map<String, BlockRule> {
        // The snapshot is read once, so all three checks see the same policy map. Packages are
        // written in order, so a later rule overwrites an earlier one for the same package.
        val snapshot = RemotePolicies.policies.value
        val rules = mutableMapOf<String, BlockRule>()
        if (isRuleOn(snapshot, "whatsappBlocked")) {
            AppBlocker.WHATSAPP_PACKAGES.forEach { rules[it] = BlockRule("whatsappBlocked", "Block WhatsApp") }
        }
        if (isRuleOn(snapshot, "socialMediaBlocked")) {
            AppBlocker.SOCIAL_PACKAGES.forEach { rules[it] = BlockRule("socialMediaBlocked", "Block Social Media") }
        }
        if (isRuleOn(snapshot, "webviewDisabled")) {
            DevicePolicyHelper.WEBVIEW_PACKAGES.forEach { rules[it] = BlockRule("webviewDisabled", "Block WebView") }
        }
        return rules
    }

    /**
     * A missing key, a null value or a non-Boolean value all count as off.
     */
    private fun isRuleOn(snapshot: Map<String, Any?>, key: String): Boolean =
        (snapshot[key] as? Boolean) ?: false

    private fun refreshApp(packageName: String, hidden: Boolean, suspended: Boolean) {
        _uiState.update { state ->
            state.copy(apps = state.apps.map {
                // If no app matches the package, the list comes back unchanged.
                if (it.packageName == packageName) it.copy(isHidden = hidden, isSuspended = suspended) else it
            })
        }
    }

    /**
     * The message stays in state until clearSnackbar runs or another action replaces it.
     */
    private fun toast(msg: String) = _uiState.update { it.copy(snackbarMessage = msg) }
}
