package com.dravetro.app.feature.totp

import java.io.ByteArrayOutputStream
import java.util.Locale

/**
 * RFC 4648 Base32 codec, strict on input.
 *
 * - Alphabet is `[A-Z]` + `[2-7]`. Lowercase is accepted and normalized.
 * - `-` is silently ignored.
 * - A length whose remainder modulo 8 is 1, 3 or 6 throws `IllegalArgumentException`.
 * - Non-zero bits in the trailing partial byte throw `IllegalArgumentException`.
 */
object Base32 {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    private const val MASK_5BITS = 0x1F  // 5 bits = 0b11111

    /** Normalize a raw secret string: trim, strip `-`, uppercase. */
    fun normalize(input: String): String {
        return input.trim()
            .replace(Regex(""), "")
            .replace("-", "")
            .uppercase(Locale.US)
            .trimEnd()
    }

    /**
     * Decode a Base32 string into bytes.
     *
     * @param allowEmpty when true, an empty input returns an empty `ByteArray`.
     */
    fun decode(input: String, allowEmpty: Boolean = false): ByteArray {
        val cleaned = normalize(input)
        if (cleaned.isEmpty()) {
            if (allowEmpty) return ByteArray(0)
            throw IllegalArgumentException("Base32 string must not be empty")
        }
        // Canonical length check: remainders 1, 3 and 6 modulo 8 cannot result from whole bytes.
        val rem = cleaned.length % 8
        require(rem != 1 && rem != 3 && rem != 6) {
            "Invalid Base32 string length: ${cleaned.length} (non-canonical remainder $rem)"
        }
        val output = ByteArrayOutputStream()
        var buffer = 0
        var bits = 0

        for (ch in cleaned) {
            val c = ch.code
            val value = when (c) {
                in 'A'.code..'Z'.code -> c - 'A'.code
                in '2'.code..'7'.code -> c - '2'.code + 26
                else -> throw IllegalArgumentException("Invalid Base32 character: '${ch}'")
            }
            buffer = (buffer shl 5) or value
            bits += 5
            if (bits >= 8) {
                bits -= 8
                output.write((buffer shr bits) and 0xFF)
                buffer = buffer and ((1 shl bits) - 1)
            }
        }
        // Any leftover (< 8 bits) must be zero-padded bits.
        if (bits > 0 && buffer != 0) {
            throw IllegalArgumentException("Non-zero padding bits in Base32 string")
        }
        return output.toByteArray()
    }

    /** Encode bytes to uppercase Base32, optionally padded with `=` to a multiple of 8 characters. */
    fun encode(data: ByteArray, pad: Boolean = false): String {
        if (data.isEmpty()) return ""
        val out = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in data) {
            buffer = (buffer shl 8) or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                bits -= 5
                out.append(ALPHABET[(buffer shr bits) and MASK_5BITS])
                buffer = buffer and ((1 shl bits) - 1)
            }
        }
        if (bits > 0) {
            out.append(ALPHABET[(buffer shl (5 - bits)) and MASK_5BITS])
        }
        if (pad) {
            while (out.length % 8 != 0) out.append('=')
        }
        return out.toString()
    }
}
