package com.core.mdm.ui.remote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.core.mdm.firebase.DeviceInfo
import com.core.mdm.firebase.DeviceRegistry
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Watches the device registry and exposes the list of devices for the
 * Remote Control screen. Also sounds or stops the alarm on a device.
 */
class RemoteControlViewModel(application: Application) : AndroidViewModel(application) {

    private val _devices = MutableStateFlow<List<DeviceInfo>>(emptyList())
    val devices: StateFlow<List<DeviceInfo>> = _devices.asStateFlow()

    private var listener: ListenerRegistration? = null

    init {
        // Each update replaces the whole list, so collectors always see a complete snapshot. The
        // registration is kept only so it can be removed when cleared.
        listener = DeviceRegistry.watchAllDevices { list -> _devices.value = list }
    }

    fun soundAlarm(deviceId: String) {
        DeviceRegistry.setAlarmForDevice(deviceId, true)
    }

    fun stopAlarm(deviceId: String) {
        DeviceRegistry.setAlarmForDevice(deviceId, false)
    }

    override fun onCleared() {
        // Firestore keeps calling a listener until it is removed, so without this the callback
        // would keep writing into a cleared ViewModel.
        listener?.remove()
        super.onCleared()
    }
}
