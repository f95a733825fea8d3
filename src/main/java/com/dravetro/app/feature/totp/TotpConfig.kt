package com.dravetro.app.feature.totp

/**
 * Configuration extracted from an OTPAUTH URI. The `secret` is a Base32
 * string. The `algorithm` is one of `HmacSHA1` (default), `HmacSHA256`, `HmacSHA512`.
 */
data class TotpConfig(
    val secret: String,
    val issuer: String? = null,
    val account: String? = null,
    /** "HmacSHA1" | "HmacSHA256" | "HmacSHA512" */
    val algorithm: String = "HmacSHA1",
    /** Number of code digits; default 6. */
    val digits: Int = 6,
    /** Time step in seconds; default 30. */
    val period: Int = 30,
) {
    /** Display label built from issuer and account, falling back to "TOTP". */
    val displayLabel: String
        get() = when {
            !issuer.isNullOrBlank() && !account.isNullOrBlank() -> "$issuer ($account)"
            !issuer.isNullOrBlank() -> issuer
            !account.isNullOrBlank() -> account
            else -> "TOTP"
        }
}
