package com.core.mdm.ui.dashboard

import kotlinx.coroutines.flow.FlowCollector

/** Reloads the dashboard state whenever the console pushes a policy update. */
internal class PoliciesUpdatedCollector(private val viewModel: DashboardViewModel) : FlowCollector<Unit> {
    /**
     * Each push carries no data, so every emission reloads the state with this reason.
     */
    override suspend fun emit(value: Unit) {
        viewModel.loadStateInternal(false, "Policies updated from console")
    }
}
