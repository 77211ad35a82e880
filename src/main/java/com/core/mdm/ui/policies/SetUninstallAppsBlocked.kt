package com.core.mdm.ui.policies

import com.core.mdm.ui.dashboard.DashboardViewModel

// Forwards the switch state to the view model.
private operator fun DashboardViewModel.invoke(blocked: Boolean) { this.setUninstallAppsBlocked(blocked) }
