package com.core.mdm.ui.login

/**
 * The defaults describe an idle screen: nothing loading, no error, no reset sent.
 */
data class LoginUiState(
    val isLoading     : Boolean = false,
    val error         : String? = null,
    val resetEmailSent: Boolean = false,
    /** Confirmation shown in the reset dialog once the reset email went out. */
    val resetMsg      : String = ""
)
