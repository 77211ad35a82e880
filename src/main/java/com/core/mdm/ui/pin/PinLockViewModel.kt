/*
 * Runs the state machine behind the PIN screen and publishes every step as a single PinLockUiState
 * in a StateFlow. start has to come first: it reads whether a PIN is set and any running lockout,
 * then replaces the whole state. onDigit and onBackspace edit the typed PIN, and submit acts on it
 * by stage. UNLOCK and CURRENT go to PinManager.verify, NEW keeps the PIN aside in firstPin, and
 * CONFIRM compares against that before saving. A refusal clears the entry, sets a message and
 * raises shakes. A success in management ends with start again, followed by a snackbar.
 */
package com.core.mdm.ui.pin

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.core.mdm.security.AppLockState
import com.core.mdm.security.PinManager
import com.core.mdm.security.VerifyResult
import com.core.mdm.ui.pin.PinLockUiState.Stage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Unlocks the app with the PIN, or sets, changes and removes it. Every check goes through
 * [PinManager.verify], so wrong PINs count towards its lockout in both modes.
 */
class PinLockViewModel(application: Application) : AndroidViewModel(application) {

    private val pins = PinManager.getInstance(application)

    private val _uiState = MutableStateFlow(PinLockUiState())
    val uiState: StateFlow<PinLockUiState> = _uiState.asStateFlow()

    /** The new PIN waiting for its confirmation. */
    private var firstPin = ""

    /**
     * Starts over. Lock mode asks for the PIN; manage mode asks for the current PIN when one is
     * set, else for a new one.
     */
    fun start(manage: Boolean) {
        // Dropping firstPin stops a half-finished new PIN from being confirmed after the screen
        // starts over.
        firstPin = ""
        val set = pins.isPinSet()
        val lockout = pins.lockoutRemainingMs()
        // Building a fresh state, rather than copying the old one, also resets removing, the
        // dialog, shakes and any snackbar. A lockout that is still running is shown at once,
        // before anything is typed.
        _uiState.value = PinLockUiState(
            stage = if (!manage) Stage.UNLOCK else if (set) Stage.CURRENT else Stage.NEW,
            isPinSet = set,
            errorMessage = if (lockout > 0) lockedOutMessage(lockout) else null,
        )
    }

    fun onDigit(digit: String) {
        _uiState.update {
            // At MAX_LENGTH further digits are ignored and the state is left as it is, error
            // included. A digit that is accepted clears any error.
            if (it.entered.length < MAX_LENGTH) it.copy(entered = it.entered + digit, errorMessage = null) else it
        }
    }

    fun onBackspace() {
        // dropLast on an empty entry leaves it empty, so extra deletes do nothing.
        _uiState.update { it.copy(entered = it.entered.dropLast(1)) }
    }

    /** Takes the entered PIN for the current stage. */
    fun submit() {
        val state = _uiState.value
        val pin = state.entered
        when (state.stage) {
            Stage.UNLOCK, Stage.CURRENT -> check(pin, state)
            Stage.NEW -> {
                firstPin = pin
                _uiState.update { it.copy(stage = Stage.CONFIRM, entered = "") }
            }
            // The PIN kept from the NEW step must match exactly.
            Stage.CONFIRM -> if (pin == firstPin) {
                pins.setPin(pin)
                // The lock starts out locked; whoever just chose the PIN has proved it, so the
                // lock screen mustn't appear at once.
                AppLockState.unlock()
                start(manage = true)
                // start wipes snackbarMessage, so the message must be set after it. The text uses
                // isPinSet from the state read before start, when it still showed whether a PIN
                // existed.
                showSnackbar(if (state.isPinSet) "PIN changed" else "PIN set")
            } else {
                firstPin = ""
                // The retry starts again at NEW rather than CONFIRM, so both entries are chosen
                // afresh.
                refuse("The PINs don't match. Choose the new PIN again.", Stage.NEW)
            }
        }
    }

    fun requestRemovePin() {
        _uiState.update { it.copy(showRemoveDialog = true) }
    }

    fun dismissRemoveDialog() {
        _uiState.update { it.copy(showRemoveDialog = false) }
    }

    /** The dialog's confirmation: the current PIN is asked for before the PIN is removed. */
    fun confirmRemovePin() {
        _uiState.update {
            // Clearing entered and errorMessage gives the current-PIN prompt a clean start. With
            // removing set, check deletes the PIN instead of moving on to NEW.
            it.copy(showRemoveDialog = false, removing = true, stage = Stage.CURRENT, entered = "", errorMessage = null)
        }
    }

    fun clearSnackbar() {
        _uiState.update { it.copy(snackbarMessage = null) }
    }

    private fun check(pin: String, state: PinLockUiState) {
        // For Wrong, a positive lockoutMs reports the new lockout. Otherwise the message gives the
        // attempts left as FREE_ATTEMPTS minus totalAttempts.
        when (val result = pins.verify(pin)) {
            // NoPinSet is handled like Success, so when no PIN is stored the entry is accepted as
            // it stands.
            VerifyResult.Success, VerifyResult.NoPinSet -> when {
                // UNLOCK is tested first, so removing only matters in management.
                state.stage == Stage.UNLOCK -> {
                    _uiState.update { it.copy(entered = "") }
                    AppLockState.unlock()
                }
                state.removing -> {
                    pins.removePin()
                    // start reads isPinSet again, so the screen moves to whatever stage the PIN
                    // store now implies. The snackbar comes after start for the same reason as in
                    // submit.
                    start(manage = true)
                    showSnackbar("PIN removed")
                }
                else -> _uiState.update { it.copy(stage = Stage.NEW, entered = "") }
            }
            is VerifyResult.Wrong -> refuse(
                if (result.lockoutMs > 0) "Wrong PIN. " + lockedOutMessage(result.lockoutMs)
                else "Wrong PIN. ${PinManager.FREE_ATTEMPTS - result.totalAttempts} more before a lockout."
            )
            is VerifyResult.LockedOut -> refuse(lockedOutMessage(result.remainingMs))
            VerifyResult.Error -> refuse("The PIN couldn't be checked.")
        }
    }

    /**
     * The default stage is read when refuse is called, so a wrong PIN keeps the current stage and
     * removing stays set. Adding one to shakes makes the screen's effect keyed on it fire again.
     */
    private fun refuse(message: String, stage: Stage = _uiState.value.stage) {
        _uiState.update { it.copy(stage = stage, entered = "", errorMessage = message, shakes = it.shakes + 1) }
    }

    private fun showSnackbar(message: String) {
        _uiState.update { it.copy(snackbarMessage = message) }
    }

    /**
     * Rounds up to whole seconds so a partial second never shows as 0. For example, 1500 ms gives
     * (1500 + 999) / 1000 = 2s, and 1 ms gives 1s.
     */
    private fun lockedOutMessage(ms: Long) = "Too many attempts, try again in ${(ms + 999) / 1000}s."

    companion object {
        /**
         * MIN_LENGTH also sets how many empty dots the screen draws and when its submit button
         * turns on. MAX_LENGTH is the cap that onDigit enforces.
         */
        const val MIN_LENGTH = 4
        const val MAX_LENGTH = 8
    }
}
