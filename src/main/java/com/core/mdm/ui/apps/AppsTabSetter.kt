/*
 * Forwards the chosen tab to the view model's setTab as a one-argument function.
 */
package com.core.mdm.ui.apps

internal class AppsTabSetter(
    var viewModel: AppsViewModel
) : Function1<AppsTab, Unit> {
    override operator fun invoke(
        tab: AppsTab
    ) {
        viewModel.setTab(tab)
    }
}
