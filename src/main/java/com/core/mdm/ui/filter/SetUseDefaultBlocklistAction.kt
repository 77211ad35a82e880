/*
 * Forwards each Boolean it receives to FilterViewModel.setUseDefaultBlocklist, as a plain function
 * object.
 */
package com.core.mdm.ui.filter

internal class SetUseDefaultBlocklistAction(private val viewModel: FilterViewModel) :
    (Boolean) -> Unit {
    override fun invoke(useDefault: Boolean) {
        viewModel.setUseDefaultBlocklist(useDefault)
    }
}
