// Stand-in for Google's sign-in provider behind Credential Manager: it answers Google ID requests
// with a GoogleIdTokenCredential for the one account it is given (setAccount), else with
// NoCredentialException. Credential Manager finds it through the meta-data
// "androidx.credentials.CREDENTIAL_PROVIDER_KEY" on GoogleSignInProviderService in the manifest.
package com.google.android.signin

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.IBinder
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.Executor

/** Credential Manager creates it by reflection with a Context, which it doesn't need. */
class GoogleSignInProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val audience = request.credentialOptions.firstNotNullOfOrNull {
            (it as? GetGoogleIdOption)?.serverClientId ?: (it as? GetSignInWithGoogleOption)?.serverClientId
        }
        // A token is returned at once with no account chooser or consent screen, unlike Google's
        // real sign-in, which asks the user.
        val email = account
        executor.execute {
            if (audience == null || email == null) {
                callback.onError(NoCredentialException("No Google account on this device."))
            } else {
                val credential = GoogleIdTokenCredential.Builder()
                    .setId(email)
                    .setIdToken(idToken(email, audience))
                    .build()
                callback.onResult(GetCredentialResponse(credential))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute {
            callback.onError(CreateCredentialUnsupportedException("Google sign-in doesn't save credentials."))
        }
    }

    /** Nothing is remembered between requests, so there is no state to clear. */
    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    /** An unsigned JWT ("alg": "none") with the claims of a Google ID token for [email]. */
    private fun idToken(email: String, audience: String): String {
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", audience)
            .put("sub", UUID.nameUUIDFromBytes(email.lowercase().toByteArray()).toString())
            .put("email", email)
            .put("email_verified", true)
            .put("iat", now)
            .put("exp", now + 3600)
        // The signature part is empty and alg is none, unlike Google's ID tokens, which Google
        // signs. Only code that skips signature checks will accept this token.
        return "${encode("{\"alg\":\"none\",\"typ\":\"JWT\"}")}.${encode(claims.toString())}."
    }

    private fun encode(text: String): String =
        Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    companion object {
        @Volatile
        private var account: String? = null

        /** The Google account on this device (its email); null = none, requests get NoCredentialException. */
        @JvmStatic
        fun setAccount(email: String?) {
            account = email
        }
    }
}

/** Declared in the manifest only to carry the provider's meta-data; nothing binds to it. */
class GoogleSignInProviderService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
