/*
 * Outcomes of a PIN check, as a sealed set a `when` expression can match exhaustively without an
 * else branch.
 */
package com.core.mdm.security

sealed class VerifyResult {
    object Success : VerifyResult()
    data class Wrong(val totalAttempts: Int, val lockoutMs: Long) : VerifyResult()
    data class LockedOut(val remainingMs: Long) : VerifyResult()
    object NoPinSet : VerifyResult()
    object Error : VerifyResult()
}
