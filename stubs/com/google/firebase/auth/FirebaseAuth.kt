// Stand-in for Firebase Auth: in-memory email/password and Google accounts, the signed-in user,
// ID tokens and auth state listeners. Every call completes its Task at once (play-services-tasks),
// so await() returns without waiting; auth state listeners run on the main looper, as in the SDK.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** Accounts of this process (kept in memory) and the user signed in to them. */
class FirebaseAuth private constructor() {

    /** Told of every sign-in and sign-out, and once with the current state when added. */
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    /** [password] is null for an account made by Google sign-in. */
    private class Account(val uid: String, val email: String, val password: String?)

    /**
     * Nothing here outlives the process, unlike Firebase Auth, which keeps accounts on its servers
     * and restores the signed-in user after an app restart.
     */
    private val accounts = HashMap<String, Account>()
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    private val main = Handler(Looper.getMainLooper())

    /** The signed-in user, or null when signed out. */
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** Creates an account (6+ character password, unused email) and signs it in. */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        attempt(email, password) { key ->
            if (password.length < 6) throw FirebaseAuthWeakPasswordException(
                "ERROR_WEAK_PASSWORD",
                "The given password is invalid. [ Password should be at least 6 characters ]"
            )
            if (key in accounts) throw FirebaseAuthUserCollisionException(
                "ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."
            )
            Account(newId(), key, password).also { accounts[key] = it }
        }

    /** Signs in an existing account whose password matches. */
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        attempt(email, password) { key ->
            val account = accounts[key] ?: throw userNotFound()
            if (account.password != password) throw FirebaseAuthInvalidCredentialsException(
                "ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password."
            )
            account
        }

    /**
     * Signs in with a Google ID token (see [GoogleAuthProvider.getCredential]): the account is the
     * one of the token's `email` claim, created on first use.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = synchronized(this) {
        try {
            // The email is read from the token payload with no check of its signature, issuer or
            // expiry, unlike Firebase Auth, whose backend verifies a Google ID token and rejects
            // an invalid one.
            val claims = runCatching {
                val payload = credential.idToken!!.split('.')[1]
                JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8))
            }.getOrNull()
            val key = claims?.optString("email")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
                ?: throw FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired."
                )
            Tasks.forResult(signIn(accounts.getOrPut(key) { Account(newId(), key, null) }))
        } catch (e: FirebaseAuthException) {
            Tasks.forException(e)
        }
    }

    /** Fails for an email with no account; there is no mail service, so nothing else happens. */
    fun sendPasswordResetEmail(email: String): Task<Void> = synchronized(this) {
        require(email.isNotEmpty()) { "Given String is empty or null" }
        if (email.trim().lowercase() in accounts) Tasks.forResult<Void>(null)
        else Tasks.forException(userNotFound())
    }

    fun signOut() {
        if (currentUser == null) return
        currentUser = null
        listeners.forEach(::notify)
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        notify(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    /** Forgets every account and listener and signs out; for tests. */
    fun resetForTests() = synchronized(this) {
        accounts.clear()
        listeners.clear()
        currentUser = null
    }

    /** Runs [find] on the checked, lower-cased email and signs in the account it returns. */
    private fun attempt(email: String, password: String, find: (String) -> Account): Task<AuthResult> =
        synchronized(this) {
            require(email.isNotEmpty() && password.isNotEmpty()) { "Given String is empty or null" }
            val key = email.trim().lowercase()
            try {
                if (!EMAIL.matches(key)) throw FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_EMAIL", "The email address is badly formatted."
                )
                Tasks.forResult(signIn(find(key)))
            } catch (e: FirebaseAuthException) {
                Tasks.forException(e)
            }
        }

    private fun signIn(account: Account): AuthResult {
        val user = FirebaseUser(this, account.uid, account.email)
        currentUser = user
        listeners.forEach(::notify)
        return AuthResult(user)
    }

    private fun notify(listener: AuthStateListener) {
        main.post { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    private fun userNotFound() = FirebaseAuthInvalidUserException(
        "ERROR_USER_NOT_FOUND",
        "There is no user record corresponding to this identifier. The user may have been deleted."
    )

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val shared by lazy { FirebaseAuth() }

        // Needs no FirebaseApp set-up, unlike the SDK, whose getInstance throws
        // IllegalStateException when the default FirebaseApp has not been initialized in the
        // process.
        @JvmStatic
        fun getInstance(): FirebaseAuth = shared

        internal fun newId(): String = UUID.randomUUID().toString().replace("-", "")
    }
}

/** A signed-in account. Its ID token is a random opaque string, renewed on a forced refresh. */
class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    val uid: String,
    val email: String?
) {
    @Volatile
    private var token = FirebaseAuth.newId()

    /** Fails once this user is no longer the signed-in one. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        if (auth.currentUser !== this) return Tasks.forException(
            FirebaseAuthInvalidUserException("ERROR_NO_SIGNED_IN_USER", "Please sign in before trying to get a token.")
        )
        if (forceRefresh) token = FirebaseAuth.newId()
        return Tasks.forResult(GetTokenResult(token))
    }
}

class GetTokenResult internal constructor(val token: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

/** Proof of identity from a provider; [idToken] is the provider's JWT. */
class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    /** Wraps a Google ID token (a JWT whose payload carries an `email` claim); [accessToken] is unused. */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}

/** [errorCode] names the failure, e.g. "ERROR_WRONG_PASSWORD". */
open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

open class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)

class FirebaseAuthWeakPasswordException(errorCode: String, message: String) :
    FirebaseAuthInvalidCredentialsException(errorCode, message)

class FirebaseAuthInvalidUserException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)

class FirebaseAuthUserCollisionException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)
