package com.core.mdm.policy

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Signal: "the server has new/changed policy for this device."
 *  Only a change signal — never a payload. */
object PolicyEvents {
    /**
     * With one buffered slot and DROP_OLDEST, tryEmit never fails; bursts collapse into one
     * pending signal, and there is no replay.
     */
    private val _remoteChanges = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val remoteChanges: SharedFlow<Unit> = _remoteChanges.asSharedFlow()

    fun notifyRemoteChange() {
        _remoteChanges.tryEmit(Unit)
    }
}
