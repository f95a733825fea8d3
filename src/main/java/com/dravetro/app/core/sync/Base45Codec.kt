/*
 * Converts bytes to and from text over a 45-character alphabet. Each pair of bytes becomes three
 * characters, and a trailing odd byte becomes two, with the least significant digit written first.
 * Decoding reverses this through a reverse lookup table. It rejects lengths that encoding cannot
 * produce, unknown characters, and groups whose value exceeds their byte range.
 */
package com.dravetro.app.core.sync

import java.io.ByteArrayOutputStream

object Base45Codec {
    const val ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:"

    /**
     * Indexed by character code, this table holds each character's digit value, and -1 marks codes
     * outside the alphabet, so decodeChar needs one array read per character.
     */
    private val REVERSE_MAP: IntArray = IntArray(128) { -1 }.also { map ->
        for (i in ALPHABET.indices) {
            map[ALPHABET[i].code] = i
        }
    }

    fun encode(data: ByteArray): String {
        if (data.isEmpty()) return ""
        val sb = StringBuilder((data.size * 3 + 1) / 2)
        var i = 0
        while (i + 1 < data.size) {
            // The two bytes are read unsigned as one 16-bit value. Example: 0x41 0x42 gives 16706
            // = 8*2025 + 11*45 + 11, which appends 'B', 'B', '8'; the maximum 65535 gives d = 32,
            // still inside the alphabet.
            val value = ((data[i].toInt() and 0xFF) shl 8) or (data[i + 1].toInt() and 0xFF)
            val c = value % 45
            val e = (value / 45) % 45
            val d = value / (45 * 45)
            sb.append(ALPHABET[c]).append(ALPHABET[e]).append(ALPHABET[d])
            i += 2
        }
        if (i < data.size) {
            val value = data[i].toInt() and 0xFF
            val b = value % 45
            val a = value / 45
            sb.append(ALPHABET[b]).append(ALPHABET[a])
        }
        return sb.toString()
    }

    fun decode(encoded: String): ByteArray {
        if (encoded.isEmpty()) return ByteArray(0)
        // Encoding only produces lengths of 3k or 3k+2, so a remainder of 1 can never be decoded.
        require(encoded.length % 3 != 1) { "Invalid Base45 length." }
        val out = ByteArrayOutputStream((encoded.length / 3) * 2 + 1)
        var i = 0
        while (i + 2 < encoded.length) {
            val value = decodeChar(encoded[i]) +
                decodeChar(encoded[i + 1]) * 45 +
                decodeChar(encoded[i + 2]) * 45 * 45
            // Three digits can reach 44 + 44*45 + 44*2025 = 91124, which is above 65535, so
            // out-of-range triplets are rejected instead of being silently truncated.
            require(value <= 0xFFFF) { "Base45 triplet overflow." }
            out.write((value shr 8) and 0xFF)
            out.write(value and 0xFF)
            i += 3
        }
        if (i < encoded.length) {
            val value = decodeChar(encoded[i]) + decodeChar(encoded[i + 1]) * 45
            // Two digits can reach 44 + 44*45 = 2024, which is more than one byte holds.
            require(value <= 0xFF) { "Base45 pair overflow." }
            out.write(value)
        }
        return out.toByteArray()
    }

    private fun decodeChar(ch: Char): Int {
        if (ch.code < 128) {
            val mapped = REVERSE_MAP[ch.code]
            if (mapped >= 0) return mapped
        }
        throw IllegalArgumentException("Invalid Base45 character: '$ch'.")
    }
}
