/*
 * Gets a Google ID token through Credential Manager in up to two requests and passes it to the
 * login view model. The first request asks for a Google ID credential without auto-selection. Any
 * GetCredentialException from it is ignored and leaves the token null. A null token triggers a
 * second request with the Sign in with Google option. Only a failure of that second request
 * reports an error to the view model. Only a non-null token reaches signInWithGoogleToken, and the
 * function suspends while the credential UI is shown.
 */
package com.core.mdm.ui.login

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

suspend fun googleSignIn(context: Context, vm: LoginViewModel) {
    val credentialManager = CredentialManager.create(context)
    val WEB_CLIENT_ID =
        "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

    // Try the Google ID option first, fall back to account chooser
    var idToken: String? = null

    try {
        val getGoogleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(WEB_CLIENT_ID)
            .setAutoSelectEnabled(false)
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(getGoogleIdOption)
            .build()

        val result = credentialManager.getCredential(context, request)
        idToken = GoogleIdTokenCredential.createFrom(result.credential.data).idToken
    } catch (e: NoCredentialException) {
        // No credential available, try signInWithGoogle flow
    } catch (e: GetCredentialException) {
        // Ignore, try next method
    }

    // Fallback: full Google account chooser
    if (idToken == null) {
        try {
            val signInWithGoogleOption = GetSignInWithGoogleOption.Builder(WEB_CLIENT_ID)
                .build()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(signInWithGoogleOption)
                .build()
            val result = credentialManager.getCredential(context, request)
            idToken = GoogleIdTokenCredential.createFrom(result.credential.data).idToken
        } catch (e: GetCredentialException) {
            // Returning here keeps the error from being followed by a sign-in attempt.
            vm.setError(e.message ?: "Google Sign-In failed")
            return
        }
    }

    idToken?.let { vm.signInWithGoogleToken(it) }
}
