/*
 * Holds one wrapped key as three fixed-size byte arrays, rejecting wrong sizes at construction and
 * comparing instances by array content rather than by reference.
 */
package com.dravetro.app.core.recovery

/**
 * Represents a wrapped MEK with its corresponding IV and tag.
 */
data class KeySlot(
    val wrappedMek: ByteArray,
    val iv: ByteArray,
    val tag: ByteArray
) {
    /**
     * Sizes are checked once here, so any KeySlot in use has a 32-byte ciphertext, 12-byte IV and
     * 16-byte tag.
     */
    init {
        require(wrappedMek.size == 32) { "Wrapped MEK ciphertext must be 32 bytes (was ${wrappedMek.size})" }
        require(iv.size == 12) { "IV must be 12 bytes (was ${iv.size})" }
        require(tag.size == 16) { "Tag must be 16 bytes (was ${tag.size})" }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as KeySlot

        if (!wrappedMek.contentEquals(other.wrappedMek)) return false
        if (!iv.contentEquals(other.iv)) return false
        if (!tag.contentEquals(other.tag)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = wrappedMek.contentHashCode()
        result = 31 * result + iv.contentHashCode()
        result = 31 * result + tag.contentHashCode()
        return result
    }
}
