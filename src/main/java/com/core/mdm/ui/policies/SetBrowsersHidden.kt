package com.core.mdm.ui.policies

import com.core.mdm.ui.dashboard.DashboardViewModel

// Forwards the switch state to the view model.
private operator fun DashboardViewModel.invoke(hidden: Boolean) { this.setBrowsersHidden(hidden) }
