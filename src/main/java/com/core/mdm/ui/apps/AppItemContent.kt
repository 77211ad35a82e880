/*
 * Renders one row of the app list from its index: it takes the app at that position, looks up its
 * rule by package name in the current UI state, and picks the row type by the selected tab.
 */
package com.core.mdm.ui.apps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.core.mdm.policy.AppStatus

internal class AppItemContent(
    var items: List<AppStatus>,
    var state: State<AppsUiState>,
    var viewModel: AppsViewModel,
    var ruleToTurnOff: MutableState<BlockRule?>,
    var sheetApp: MutableState<AppStatus?>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val app = this.items[index]
        val rule = this.state.value.rules[app.packageName]
        // On the managed tab, restoring an app that has a rule only stores that rule in
        // ruleToTurnOff; with no rule, the view model restores the app directly.
        if (this.state.value.tab == AppsTab.MANAGED) {
            ManagedAppRow(app = app,
                rule = rule,
                onRestore = { 
                    if (rule != null) this.ruleToTurnOff.value = rule else this.viewModel.restore(app)
                })
        } else {
            AppRow(app = app,
                rule = rule,
                onClick = { this.sheetApp.value = app })
        }
    }
}
