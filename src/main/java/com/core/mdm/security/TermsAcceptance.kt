package com.core.mdm.security

import android.content.Context

/**
 * Records the operator's acceptance of the usage-responsibility statement locally,
 * as a SharedPreferences timestamp plus the terms version.
 */
object TermsAcceptance {

    private const val PREFS = "mdm_terms"
    private const val KEY_AT = "accepted_at"
    private const val KEY_VERSION = "accepted_version"

    /**
     * Changing this keeps the stored record; last() returns the older version until record() runs
     * again.
     */
    const val VERSION = "2026-10-16"
    const val TERMS_URL = "https://vendor.example/terms"
    const val PRIVACY_URL = "https://vendor.example/privacy"
    const val STATEMENT =
        "I own this phone or have permission to manage it, and I take full responsibility " +
        "for it. Acme Device Manager is provided as is: its makers aren't responsible for any problem, " +
        "loss or damage — including problems caused by the app itself. I agree to the Terms " +
        "of Service and Privacy Policy."

    /** Stamp the acceptance for the current [VERSION]. */
    fun record(context: Context) {
        // apply() writes to disk in the background, but last() in this process sees the new values
        // at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_AT, System.currentTimeMillis())
            .putString(KEY_VERSION, VERSION)
            .apply()
    }

    /** The last recorded (acceptedAtMs, version), or null if it's never been accepted. */
    fun last(context: Context): Pair<Long, String>? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val at = p.getLong(KEY_AT, 0L)
        val ver = p.getString(KEY_VERSION, null)
        // Both keys must be set; a zero time or a missing version counts as never accepted.
        return if (at > 0L && ver != null) at to ver else null
    }
}
