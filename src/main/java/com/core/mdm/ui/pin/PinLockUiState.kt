package com.core.mdm.ui.pin

/**
 * The PIN screen at one moment. [entered] is the PIN typed so far for the current [stage].
 */
data class PinLockUiState(
    val stage: Stage = Stage.UNLOCK,
    val entered: String = "",
    val errorMessage: String? = null,
    /** Raised on each refused PIN; the screen shakes the dots whenever it changes. */
    val shakes: Int = 0,
    val isPinSet: Boolean = false,
    /** The current PIN being asked for confirms a removal, not a change. */
    val removing: Boolean = false,
    val showRemoveDialog: Boolean = false,
    val snackbarMessage: String? = null,
) {
    /** UNLOCK: the app lock. CURRENT, NEW, CONFIRM: the steps of managing the PIN. */
    enum class Stage { UNLOCK, CURRENT, NEW, CONFIRM }
}
