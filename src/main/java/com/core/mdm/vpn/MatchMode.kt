package com.core.mdm.vpn

/**
 * How a plain `example.com` rule applies to the names below it.
 */
enum class MatchMode {
    /** `example.com` also matches `m.example.com` and any deeper subdomain. */
    SUBDOMAIN,

    /** `example.com` matches only itself. */
    EXACT,
}
