/*
 * Forwards each call to FilterViewModel.requestToggleFilter, as a no-argument function object.
 */
package com.core.mdm.ui.filter

internal class ToggleFilterAction(private val viewModel: FilterViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.requestToggleFilter()
    }
}
