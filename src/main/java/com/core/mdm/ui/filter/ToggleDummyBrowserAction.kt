/*
 * Forwards each call to FilterViewModel.requestToggleDummyBrowser, as a no-argument function
 * object.
 */
package com.core.mdm.ui.filter

internal class ToggleDummyBrowserAction(private val viewModel: FilterViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.requestToggleDummyBrowser()
    }
}
