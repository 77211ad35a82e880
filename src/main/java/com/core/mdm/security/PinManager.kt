/*
 * Stores the app-lock PIN as a salted PBKDF2 hash, plus a wrong-PIN counter and a lockout
 * deadline, all in one private preferences file. setPin writes the salt and hash as a pair and
 * resets the counter. verify reads them back and refuses while the deadline lies ahead; otherwise
 * it clears the counter on a match, or raises it and writes a new deadline from lockoutFor.
 * getInstance shares one instance per application context.
 */
package com.core.mdm.security

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * The app-lock PIN. Only a salted PBKDF2 hash is kept, in private SharedPreferences.
 *
 * Wrong PINs are counted across restarts. From the [FREE_ATTEMPTS]th wrong PIN on, each one
 * locks verification out for [BASE_LOCKOUT_MS], doubling per further wrong PIN up to
 * [MAX_LOCKOUT_MS]. A right PIN clears the count.
 */
class PinManager private constructor(private val context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isPinSet(): Boolean = prefs.contains(KEY_HASH)

    /** Stores a new PIN (replacing any old one) and clears the wrong-PIN count. */
    fun setPin(pin: String) {
        // A fresh 16-byte random salt each time, so the same PIN set twice is stored under
        // different hashes.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        prefs.edit()
            .putString(KEY_SALT, encode(salt))
            .putString(KEY_HASH, encode(hash(pin, salt)))
            .remove(KEY_ATTEMPTS)
            .remove(KEY_LOCKED_UNTIL)
            .apply()
    }

    /** Removes the PIN; the app lock is off afterwards. Callers verify the current PIN first. */
    fun removePin() {
        // Clearing the whole file drops the salt and hash, and with them the wrong-PIN count and
        // any lockout.
        prefs.edit().clear().apply()
    }

    /** Milliseconds left in the current lockout, 0 when none. */
    fun lockoutRemainingMs(): Long =
        (prefs.getLong(KEY_LOCKED_UNTIL, 0L) - System.currentTimeMillis()).coerceAtLeast(0L)

    /**
     * Checks run in order. A missing hash or salt gives NoPinSet, even during a lockout. An active
     * lockout returns LockedOut before any hashing, so tries made then are not counted. Only after
     * that is the PIN compared. Any exception, such as stored text that is not valid Base64,
     * becomes Error.
     */
    fun verify(pin: String): VerifyResult = try {
        val stored = prefs.getString(KEY_HASH, null)
        val salt = prefs.getString(KEY_SALT, null)
        val remaining = lockoutRemainingMs()
        when {
            stored == null || salt == null -> VerifyResult.NoPinSet
            remaining > 0 -> VerifyResult.LockedOut(remaining)
            MessageDigest.isEqual(hash(pin, decode(salt)), decode(stored)) -> {
                prefs.edit().remove(KEY_ATTEMPTS).remove(KEY_LOCKED_UNTIL).apply()
                VerifyResult.Success
            }
            else -> {
                // Below FREE_ATTEMPTS the deadline written is just the current time, so
                // lockoutRemainingMs reads 0 at once.
                val attempts = prefs.getInt(KEY_ATTEMPTS, 0) + 1
                val lockout = lockoutFor(attempts)
                prefs.edit()
                    .putInt(KEY_ATTEMPTS, attempts)
                    .putLong(KEY_LOCKED_UNTIL, System.currentTimeMillis() + lockout)
                    .apply()
                VerifyResult.Wrong(attempts, lockout)
            }
        }
    } catch (e: Exception) {
        VerifyResult.Error
    }

    private fun lockoutFor(attempts: Int): Long {
        if (attempts < FREE_ATTEMPTS) return 0L
        // Worked: the 5th wrong PIN gives 0 doublings and 30 s, the 6th 60 s and the 9th 480 s;
        // the 10th would be 960 s and is capped to 900 s. Limiting the shift to 10 keeps it small
        // however high the count climbs.
        val doublings = (attempts - FREE_ATTEMPTS).coerceAtMost(10)
        return (BASE_LOCKOUT_MS shl doublings).coerceAtMost(MAX_LOCKOUT_MS)
    }

    private fun hash(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // Wipes the PIN characters held by the spec, even when key generation throws.
            spec.clearPassword()
        }
    }

    private fun encode(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
    private fun decode(text: String) = Base64.getDecoder().decode(text)

    companion object {
        private const val PREFS = "mdm_pin"
        private const val KEY_HASH = "hash"
        private const val KEY_SALT = "salt"
        private const val KEY_ATTEMPTS = "attempts"
        private const val KEY_LOCKED_UNTIL = "locked_until"
        private const val ITERATIONS = 10_000

        const val FREE_ATTEMPTS = 5
        const val BASE_LOCKOUT_MS = 30_000L
        const val MAX_LOCKOUT_MS = 15 * 60_000L

        @Volatile private var instance: PinManager? = null

        // Double-checked locking: the volatile field is read once without the lock, then again
        // inside it. An instance is reused only when it was built on the same application context;
        // otherwise a new one replaces it.
        fun getInstance(context: Context): PinManager =
            instance?.takeIf { it.context === context.applicationContext } ?: synchronized(this) {
                instance?.takeIf { it.context === context.applicationContext }
                    ?: PinManager(context.applicationContext).also { instance = it }
            }
    }
}
