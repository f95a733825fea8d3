/*
 * Turns a shared secret and a time into an RFC 6238 one-time code and checks entered codes against
 * it. The ByteArray generator does the HMAC work. The Base32 overloads decode the secret, delegate
 * to it and wipe the decoded bytes. verifyCode calls those overloads once per time step in its
 * window. The countdown helpers derive the seconds and fraction left in the current period, and
 * parsing is handed to Base32 and OtpAuthUriParser.
 */
package com.dravetro.app.feature.totp

import com.dravetro.app.core.crypto.CryptoMemory
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class TotpEngine {
    companion object {
        const val DEFAULT_DIGITS = 6
        const val DEFAULT_PERIOD = 30
        const val DEFAULT_ALGORITHM = "HmacSHA1" // RFC 6238 default
        /**
         * Indexed by digit count to get the modulus; index 9 is the largest power that fits in an
         * Int, which is why digits is capped at 9.
         */
        private val POWERS_OF_TEN = intArrayOf(1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000)
    }

    private fun normalizeAlgorithm(algo: String): String {
        // Upper-casing and stripping hyphens turns "sha-256" into "HmacSHA256"; any other name
        // passes through unchanged, and Mac.getInstance throws if no provider offers it.
        return when (algo.uppercase(Locale.US).replace("-", "")) {
            "HMACSHA1", "SHA1" -> "HmacSHA1"
            "HMACSHA256", "SHA256" -> "HmacSHA256"
            "HMACSHA512", "SHA512" -> "HmacSHA512"
            else -> algo
        }
    }

    /**
     * Generate TOTP code (RFC 6238).
     * @param secret raw HMAC key bytes (wiped by caller when appropriate).
     */
    fun generateCode(
        secret: ByteArray,
        timestampSeconds: Long = System.currentTimeMillis() / 1000L,
        digits: Int = DEFAULT_DIGITS,
        periodSeconds: Int = DEFAULT_PERIOD,
        algorithm: String = DEFAULT_ALGORITHM
    ): String {
        require(secret.isNotEmpty()) { "TOTP secret must not be empty" }
        require(periodSeconds > 0) { "TOTP period must be strictly positive" }
        require(digits in 1..9) { "TOTP digits must be between 1 and 9" }

        val algo = normalizeAlgorithm(algorithm)
        // Number of whole periods since the epoch, e.g. timestamp 59 with period 30 gives counter
        // 1; its 8 big-endian bytes are the HMAC message.
        val counter = timestampSeconds / periodSeconds.toLong()
        val counterBytes = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(counter).array()

        val mac = Mac.getInstance(algo)
        mac.init(SecretKeySpec(secret, algo))
        val hash = mac.doFinal(counterBytes)

        // Dynamic truncation: the low four bits of the last hash byte pick a start from 0 to 15,
        // so the four bytes read stay inside even a 20-byte SHA-1 hash. The 0x7F mask clears the
        // top bit, leaving a non-negative 31-bit value.
        val offset = hash[hash.size - 1].toInt() and 0x0F
        var binary = (hash[offset].toInt() and 0x7F shl 24) or
                (hash[offset + 1].toInt() and 0xFF shl 16) or
                (hash[offset + 2].toInt() and 0xFF shl 8) or
                (hash[offset + 3].toInt() and 0xFF)

        val mod = POWERS_OF_TEN[digits]
        // For example, binary 1234567890 with 6 digits gives 567890.
        val otp = binary % mod

        // Zero-pads to the requested width, so 42 with six digits becomes "000042".
        return String.format(Locale.US, "%0${digits}d", otp)
    }

    /**
     * Takes period before digits, the reverse of the full overload, so named arguments keep the
     * two from being swapped.
     */
    fun generateCode(secret: ByteArray, timestamp: Long, period: Int = DEFAULT_PERIOD, digits: Int = DEFAULT_DIGITS): String =
        generateCode(secret, timestamp, digits, period, DEFAULT_ALGORITHM)

    /**
     * Generate TOTP code from a Base32 secret. The decoded secret is wiped in a finally block.
     */
    fun generateCode(
        secretBase32: String,
        timestampSeconds: Long = System.currentTimeMillis() / 1000L,
        digits: Int = DEFAULT_DIGITS,
        periodSeconds: Int = DEFAULT_PERIOD,
        algorithm: String = DEFAULT_ALGORITHM
    ): String {
        val secret = decodeBase32(secretBase32)
        try {
            // The wipe in finally runs whether generation returns or throws.
            return generateCode(secret, timestampSeconds, digits, periodSeconds, algorithm)
        } finally {
            CryptoMemory.wipe(secret)
        }
    }

    fun generateCode(secretBase32: String, timestamp: Long, period: Int = DEFAULT_PERIOD, digits: Int = DEFAULT_DIGITS): String =
        generateCode(secretBase32, timestamp, digits, period, DEFAULT_ALGORITHM)

    fun verifyCode(
        secretBase32: String,
        candidateCode: String,
        timestampSeconds: Long = System.currentTimeMillis() / 1000L,
        windowSteps: Int = 1,
        digits: Int = DEFAULT_DIGITS,
        periodSeconds: Int = DEFAULT_PERIOD,
        algorithm: String = DEFAULT_ALGORITHM
    ): Boolean {
        // Surrounding spaces are tolerated, and a wrong length is rejected before any HMAC work.
        val trimmed = candidateCode.trim()
        if (trimmed.length != digits) {
            return false
        }
        // Neighbouring steps are also accepted: with windowSteps 1, timestamp 100 and period 30 it
        // tries 70, 100 and 130, that is counters 2, 3 and 4. Times below zero are skipped.
        for (w in -windowSteps..windowSteps) {
            val offset = w.toLong() * periodSeconds.toLong()
            val t = timestampSeconds + offset
            if (t >= 0) {
                // Each attempt decodes the Base32 secret again and wipes it afterwards.
                if (generateCode(secretBase32, t, digits, periodSeconds, algorithm) == trimmed) {
                    return true
                }
            }
        }
        return false
    }

    fun timeRemainingSeconds(period: Int = DEFAULT_PERIOD, timestamp: Long = System.currentTimeMillis() / 1000L): Int {
        require(period > 0) { "Period must be strictly positive" }
        // For example, period 30 at timestamp 65 leaves 25 seconds, and at 60 it leaves the full
        // 30.
        val remainder = (timestamp % period).toInt()
        val remaining = period - remainder
        return if (remaining == 0) period else remaining
    }

    fun progressFraction(periodSeconds: Int = DEFAULT_PERIOD, timestampSeconds: Long = System.currentTimeMillis() / 1000L): Float {
        val rem = timeRemainingSeconds(periodSeconds, timestampSeconds)
        // Fraction of the period still left, from 1 down toward 1/period; timeRemainingSeconds
        // rejects a non-positive period before this division is reached.
        return rem.toFloat() / periodSeconds.toFloat()
    }

    fun decodeBase32(base32: String, allowEmpty: Boolean = false): ByteArray {
        return Base32.decode(base32, allowEmpty)
    }

    fun parseOtpAuthUri(uriString: String): TotpConfig {
        return OtpAuthUriParser.parse(uriString)
    }
}
