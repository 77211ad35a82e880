/*
 * All four requests go through submit, which sets isLoading, clears the old error and awaits the
 * Firebase Task in viewModelScope. It then either clears isLoading and runs a success callback, or
 * stores the exception message. Only the password reset has a success callback.
 */
package com.core.mdm.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Email + password and Google sign-in over Firebase Auth. A successful sign-in needs no step here:
 * the app's root follows the auth state. Every failure, thrown or reported by the task, ends as
 * [LoginUiState.error] with the service's own message.
 */
class LoginViewModel : ViewModel() {

    /**
     * The FirebaseAuth instance of the default Firebase app.
     */
    private val auth = Firebase.auth

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    fun signIn(email: String, password: String) {
        submit({ auth.signInWithEmailAndPassword(email, password) })
    }

    fun signUp(email: String, password: String) {
        submit({ auth.createUserWithEmailAndPassword(email, password) })
    }

    /** Signs in with the ID token Credential Manager returned for a Google account. */
    fun signInWithGoogleToken(idToken: String) {
        // The null second argument is the access token, which is not needed when a Google ID token
        // is given.
        submit({ auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)) })
    }

    /** Sends the reset email; once it went out the dialog shows [LoginUiState.resetMsg]. */
    fun sendPasswordReset(email: String) {
        // Only the message trims the email; the request receives it exactly as given.
        submit({ auth.sendPasswordResetEmail(email) }) {
            _uiState.update {
                it.copy(resetEmailSent = true, resetMsg = "Reset sent to ${email.trim()}. Check your inbox.")
            }
        }
    }

    fun setError(message: String) {
        _uiState.update { it.copy(error = message) }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    fun clearResetSent() {
        // Resets both reset fields together, so the dialog can send again.
        _uiState.update { it.copy(resetEmailSent = false, resetMsg = "") }
    }

    /** Runs one request with [LoginUiState.isLoading] set, then [onSuccess] or the error. */
    private fun submit(call: () -> Task<*>, onSuccess: () -> Unit = {}) {
        _uiState.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            try {
                // await suspends until the Task finishes and then returns its result or throws its
                // exception, so a task that reports failure also lands in catch.
                call().await()
                _uiState.update { it.copy(isLoading = false) }
                onSuccess()
            } catch (e: Exception) {
                // A null message falls back to the exception's class name, so a failed request
                // always leaves a non-null error.
                _uiState.update { it.copy(isLoading = false, error = e.message ?: e.javaClass.simpleName) }
            }
        }
    }
}
