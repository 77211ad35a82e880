/*
 * Holds the parental controls screen state in one StateFlow and turns user changes into a screen
 * time schedule and email or SMS blocking. On construction, reload reads the saved screen time
 * window from ScreenTimeScheduler and the blocking flags from PolicyRepository, then clears
 * isLoading. Each setter updates the state first and then saves or applies the change, so the UI
 * shows the new value before the side effect runs. Screen time changes that are applied, and every
 * blocking toggle, leave a message in the snackbar field until clearSnackbar is called.
 */
package com.core.mdm.ui.parental

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.core.mdm.data.PolicyRepository
import com.core.mdm.policy.ScreenTimeScheduler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the parental controls screen.
 *
 * Data flow:
 *   UI → ViewModel → PolicyRepository / ScreenTimeScheduler → effects on device
 *
 * All user mutations go through this ViewModel; UI only reads [state] and
 * dispatches events.
 */
class ParentalViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = PolicyRepository.getInstance(application)

    private val _state = MutableStateFlow(ParentalUiState())
    /**
     * Read-only view of the state; only this class writes to it.
     */
    val state: StateFlow<ParentalUiState> = _state.asStateFlow()

    init { reload() }

    // ── Load ──────────────────────────────────────────────────────────────────

    fun reload() {
        val ctx = getApplication<Application>()
        // The schedule is read on the calling thread before the coroutine starts, while the
        // repository flags are read inside it.
        val (stEnabled, stStart, stEnd) = ScreenTimeScheduler.load(ctx)
        viewModelScope.launch {
            _state.update { s ->
                s.copy(
                    screenTimeEnabled = stEnabled,
                    screenTimeStart   = stStart,
                    screenTimeEnd     = stEnd,
                    emailBlocked      = repo.isEmailBlocked(),
                    smsBlocked        = repo.isSmsBlocked(),
                    isLoading         = false,
                )
            }
        }
    }

    // ── Screen time ───────────────────────────────────────────────────────────

    fun setScreenTimeEnabled(v: Boolean) {
        _state.update { it.copy(screenTimeEnabled = v) }
        // Reads start and end back from the state just updated, so the stored window is kept.
        applyScreenTime(v, _state.value.screenTimeStart, _state.value.screenTimeEnd)
    }

    fun setScreenTimeStart(hhmm: String) {
        _state.update { it.copy(screenTimeStart = hhmm) }
        // While screen time is off, a new start is only saved with enabled set to false: nothing
        // is scheduled and no message is posted.
        if (_state.value.screenTimeEnabled) applyScreenTime(true, hhmm, _state.value.screenTimeEnd)
        else ScreenTimeScheduler.save(getApplication(), false, hhmm, _state.value.screenTimeEnd)
    }

    fun setScreenTimeEnd(hhmm: String) {
        _state.update { it.copy(screenTimeEnd = hhmm) }
        // Same split as for the start time: reschedule when enabled, otherwise only save.
        if (_state.value.screenTimeEnabled) applyScreenTime(true, _state.value.screenTimeStart, hhmm)
        else ScreenTimeScheduler.save(getApplication(), false, _state.value.screenTimeStart, hhmm)
    }

    private fun applyScreenTime(enabled: Boolean, start: String, end: String) {
        val ctx = getApplication<Application>()
        // Saved before scheduling or cancelling, so the stored settings match what was applied.
        ScreenTimeScheduler.save(ctx, enabled, start, end)
        if (enabled) ScreenTimeScheduler.schedule(ctx, start, end)
        else         ScreenTimeScheduler.cancel(ctx)

        toast(if (enabled) "Screen time active: $start – $end" else "Screen time disabled")
    }

    // ── Email ─────────────────────────────────────────────────────────────────

    fun setEmailBlocked(v: Boolean) {
        viewModelScope.launch {
            // The state changes before the repository call, so the switch moves at once.
            _state.update { it.copy(emailBlocked = v) }
            repo.setEmailBlocked(v)
            toast(if (v) "Email apps hidden" else "Email apps restored")
        }
    }

    // ── SMS ───────────────────────────────────────────────────────────────────

    /**
     * Toggles SMS blocking.
     */
    fun setSmsBlocked(v: Boolean) {
        viewModelScope.launch {
            _state.update { it.copy(smsBlocked = v) }
            repo.setSmsBlocked(v)
            toast(if (v) "SMS blocked" else "SMS restored")
        }
    }

    // ── Snackbar ──────────────────────────────────────────────────────────────

    fun clearSnackbar() = _state.update { it.copy(snackbar = null) }

    /**
     * Writes the snackbar field; a newer message replaces one not yet cleared.
     */
    private fun toast(msg: String) = _state.update { it.copy(snackbar = msg) }
}
