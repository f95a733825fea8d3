/*
 * Groups a password salt and two wrapped-key slots, each a 32-byte ciphertext, 12-byte IV and
 * 16-byte tag, and converts them to and from a fixed 152-byte block. fromBinary and toBinary read
 * and write the seven arrays in the same order, so a block written by toBinary parses back to an
 * equal instance. The init checks give every instance the exact sizes the binary layout assumes,
 * and getSlot1 and getSlot2 repackage one slot's arrays as a KeySlot, which repeats its own size
 * checks.
 */
package com.dravetro.app.core.recovery

import java.nio.ByteBuffer

/**
 * Stores two wrapped key slots together with the password salt.
 *
 * Layout binary structure:
 * Password Salt (32B) || Slot1: [Wrapped MEK (32B) | IV (12B) | Tag (16B)] || Slot2: [Wrapped MEK (32B) | IV (12B) | Tag (16B)]
 * Total size = 32 + (32 + 12 + 16) + (32 + 12 + 16) = 32 + 60 + 60 = 152 Bytes.
 */
data class KeySlots(
    val passwordSalt: ByteArray, // 32 bytes (salt for the Slot 1 password key)

    val slot1WrappedMek: ByteArray, // 32 bytes (wrapped MEK)
    val slot1Iv: ByteArray,         // 12 bytes
    val slot1Tag: ByteArray,        // 16 bytes

    val slot2WrappedMek: ByteArray, // 32 bytes (wrapped MEK)
    val slot2Iv: ByteArray,         // 12 bytes
    val slot2Tag: ByteArray         // 16 bytes
) {
    /**
     * Each size matches its place in the 152-byte layout; toBinary relies on these checks, since a
     * longer array would overflow its buffer and a shorter one would leave trailing zero bytes.
     */
    init {
        require(passwordSalt.size == 32) { "Password salt must be 32 bytes (was ${passwordSalt.size})" }
        require(slot1WrappedMek.size == 32) { "Slot 1 wrapped MEK must be 32 bytes (was ${slot1WrappedMek.size})" }
        require(slot1Iv.size == 12) { "Slot 1 IV must be 12 bytes (was ${slot1Iv.size})" }
        require(slot1Tag.size == 16) { "Slot 1 tag must be 16 bytes (was ${slot1Tag.size})" }
        require(slot2WrappedMek.size == 32) { "Slot 2 wrapped MEK must be 32 bytes (was ${slot2WrappedMek.size})" }
        require(slot2Iv.size == 12) { "Slot 2 IV must be 12 bytes (was ${slot2Iv.size})" }
        require(slot2Tag.size == 16) { "Slot 2 tag must be 16 bytes (was ${slot2Tag.size})" }
    }

    /**
     * Encapsulates Slot 1 (password based)
     */
    fun getSlot1(): KeySlot = KeySlot(slot1WrappedMek, slot1Iv, slot1Tag)

    /**
     * Encapsulates Slot 2 (mnemonic/recovery key based)
     */
    fun getSlot2(): KeySlot = KeySlot(slot2WrappedMek, slot2Iv, slot2Tag)

    companion object {
        // 32 + (32 + 12 + 16) + (32 + 12 + 16) = 152, so this must stay equal to the sum of the
        // sizes checked in init.
        const val BINARY_SIZE: Int = 152

        /**
         * Parses key slots from a 152-byte binary block.
         */
        fun fromBinary(bytes: ByteArray): KeySlots {
            // Checking the total first means every later get call has enough bytes left and none
            // can throw BufferUnderflowException.
            require(bytes.size == BINARY_SIZE) {
                "KeySlots binary payload must be exactly $BINARY_SIZE bytes (provided: ${bytes.size})"
            }
            // Each get advances the buffer position: salt takes offsets 0 to 31, slot 1 takes 32
            // to 91 (MEK 32 to 63, IV 64 to 75, tag 76 to 91), and slot 2 takes 92 to 151.
            val buffer = ByteBuffer.wrap(bytes)
            val passwordSalt = ByteArray(32)
            buffer.get(passwordSalt)

            val slot1WrappedMek = ByteArray(32)
            buffer.get(slot1WrappedMek)
            val slot1Iv = ByteArray(12)
            buffer.get(slot1Iv)
            val slot1Tag = ByteArray(16)
            buffer.get(slot1Tag)

            val slot2WrappedMek = ByteArray(32)
            buffer.get(slot2WrappedMek)
            val slot2Iv = ByteArray(12)
            buffer.get(slot2Iv)
            val slot2Tag = ByteArray(16)
            buffer.get(slot2Tag)

            return KeySlots(
                passwordSalt = passwordSalt,
                slot1WrappedMek = slot1WrappedMek,
                slot1Iv = slot1Iv,
                slot1Tag = slot1Tag,
                slot2WrappedMek = slot2WrappedMek,
                slot2Iv = slot2Iv,
                slot2Tag = slot2Tag
            )
        }
    }

    /**
     * Serializes key slots to a 152-byte binary block.
     */
    fun toBinary(): ByteArray {
        // Writes in the same order fromBinary reads; array() returns the whole backing array,
        // which is exactly 152 bytes because allocate gives no spare capacity.
        val buffer = ByteBuffer.allocate(BINARY_SIZE)
        buffer.put(passwordSalt)
        buffer.put(slot1WrappedMek)
        buffer.put(slot1Iv)
        buffer.put(slot1Tag)
        buffer.put(slot2WrappedMek)
        buffer.put(slot2Iv)
        buffer.put(slot2Tag)
        return buffer.array()
    }

    /**
     * Compares all seven arrays by content, since data class equality would otherwise compare
     * array references.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as KeySlots

        if (!passwordSalt.contentEquals(other.passwordSalt)) return false
        if (!slot1WrappedMek.contentEquals(other.slot1WrappedMek)) return false
        if (!slot1Iv.contentEquals(other.slot1Iv)) return false
        if (!slot1Tag.contentEquals(other.slot1Tag)) return false
        if (!slot2WrappedMek.contentEquals(other.slot2WrappedMek)) return false
        if (!slot2Iv.contentEquals(other.slot2Iv)) return false
        if (!slot2Tag.contentEquals(other.slot2Tag)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = passwordSalt.contentHashCode()
        result = 31 * result + slot1WrappedMek.contentHashCode()
        result = 31 * result + slot1Iv.contentHashCode()
        result = 31 * result + slot1Tag.contentHashCode()
        result = 31 * result + slot2WrappedMek.contentHashCode()
        result = 31 * result + slot2Iv.contentHashCode()
        result = 31 * result + slot2Tag.contentHashCode()
        return result
    }
}
