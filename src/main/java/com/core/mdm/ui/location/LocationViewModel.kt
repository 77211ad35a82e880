/*
 * Checks fine-location and usage-stats access and publishes them as a LocationState StateFlow,
 * rechecking at construction and on each refresh call. It can open the system usage-access
 * settings, and a change made there shows only after a later refresh.
 */
package com.core.mdm.ui.location

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import com.core.mdm.service.UsageStatsCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class LocationViewModel(app: Application) : AndroidViewModel(app) {

    private val _state = MutableStateFlow(LocationState())
    val state: StateFlow<LocationState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        val ctx = getApplication<Application>()
        // update applies the copy atomically, and trackingServiceRunning keeps its current value.
        _state.update {
            it.copy(
                locationPermission = ContextCompat.checkSelfPermission(
                    ctx,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED,

                usageStatsPermission = UsageStatsCollector.hasPermission(ctx),
            )
        }
    }

    fun openUsageAccessSettings() {
        // This starts from the application context rather than an Activity, so
        // FLAG_ACTIVITY_NEW_TASK is required or startActivity throws.
        getApplication<Application>().startActivity(
            Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
