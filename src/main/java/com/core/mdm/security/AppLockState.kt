package com.core.mdm.security

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-wide, in-memory app-lock state. It starts out locked.
 *
 * [Snapshot.epoch] increments on every lock call, so observers can tell a fresh lock
 * apart from an earlier one.
 */
object AppLockState {

    data class Snapshot(val isLocked: Boolean, val epoch: Int)

    private val _snapshot = MutableStateFlow(Snapshot(isLocked = true, epoch = 0))
    val snapshot: StateFlow<Snapshot> = _snapshot.asStateFlow()

    fun lock() {
        /**
         * update retries the lambda on contention, so each concurrent lock call raises epoch
         * exactly once.
         */
        _snapshot.update { it.copy(isLocked = true, epoch = it.epoch + 1) }
    }

    fun unlock() {
        // Epoch is left unchanged, so only a lock call marks a new locking.
        _snapshot.update { it.copy(isLocked = false) }
    }
}
