package com.dravetro.app.feature.totp

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Parser for `otpauth://totp/<label>?secret=<base32>&issuer=<name>&...`.
 *
 * Label format: `<url-encoded issuer>:<url-encoded account>` or just `<url-encoded account>`.
 *
 * `otpauth://hotp/...` (counter-based HOTP) is unsupported and throws `IllegalArgumentException`.
 */
object OtpAuthUriParser {

    private const val SCHEME_PREFIX = "otpauth://totp/"
    private const val HOTP_PREFIX = "otpauth://hotp/"

    /**
     * Parse an OTPAUTH URI and return a [TotpConfig]. Validates the
     * secret by attempting to decode it (so the parse fails early for malformed
     * secrets rather than producing gibberish codes).
     */
    fun parse(uriString: String): TotpConfig {
        val trimmed = uriString.trim()
        if (trimmed.startsWith(HOTP_PREFIX, ignoreCase = true)) {
            throw IllegalArgumentException(
                "Counter-based HOTP is not supported"
            )
        }
        require(trimmed.startsWith(SCHEME_PREFIX, ignoreCase = true)) {
            "URI must start with $SCHEME_PREFIX"
        }
        val questionIdx = trimmed.indexOf('?')
        require(questionIdx > SCHEME_PREFIX.length) {
            "Missing query parameters in URI"
        }

        val labelRaw = trimmed.substring(SCHEME_PREFIX.length, questionIdx)
        val queryRaw = trimmed.substring(questionIdx + 1)

        // Label: either "issuer:account" or just "account".
        val decodedLabel = URLDecoder.decode(labelRaw, StandardCharsets.UTF_8.name())
        val labelIssuer: String?
        val labelAccount: String?
        if (decodedLabel.contains(':')) {
            val parts = decodedLabel.split(':', limit = 2)
            labelIssuer = parts[0].trim().takeIf { it.isNotEmpty() }
            labelAccount = parts[1].trim().takeIf { it.isNotEmpty() }
        } else {
            labelIssuer = null
            labelAccount = decodedLabel.trim().takeIf { it.isNotEmpty() }
        }

        // Parse the query string.
        val params = mutableMapOf<String, String>()
        for (pair in queryRaw.split('&')) {
            if (pair.isBlank()) continue
            val kv = pair.split('=', limit = 2)
            val key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8.name()).lowercase(Locale.US).trim()
            val value = if (kv.size > 1) {
                URLDecoder.decode(kv[1], StandardCharsets.UTF_8.name()).trim()
            } else ""
            params[key] = value
        }

        val secret = params["secret"]
        require(!secret.isNullOrBlank()) { "Missing secret in OTPAuth URI" }
        // Validate the secret decodes cleanly — early fail on malformed Base32.
        Base32.decode(secret)

        val issuer = params["issuer"]?.takeIf { it.isNotBlank() } ?: labelIssuer
        val account = labelAccount

        val algorithmName = params["algorithm"]?.uppercase(Locale.US)
        val algorithm = when (algorithmName) {
            "SHA256", "HMACSHA256" -> "HmacSHA256"
            "SHA512", "HMACSHA512" -> "HmacSHA512"
            else -> "HmacSHA1"  // missing or unknown algorithm falls back to SHA1
        }

        val digits = params["digits"]?.toIntOrNull() ?: 6
        require(digits in listOf(6, 8)) {
            "Unsupported digits: $digits (must be 6 or 8)"
        }

        val period = params["period"]?.toIntOrNull() ?: 30
        require(period > 0) { "Period must be strictly positive: $period" }

        return TotpConfig(
            secret = secret,
            issuer = issuer,
            account = account,
            algorithm = algorithm,
            digits = digits,
            period = period,
        )
    }
}
