/*
 * Wraps a byte array and wipes it on the first close; later closes do nothing. The array stays
 * reachable after close but holds wiped data.
 */
package com.dravetro.app.core.crypto

/**
 * Memory-safe byte array wrapper.
 * Wipes its contents once disposed via .close().
 */
class SecureByteBuffer(override val bytes: ByteArray) : SecureBuffer {
    /**
     * Volatile, so isClosed() called from another thread sees the latest value.
     */
    @Volatile
    private var isClosed = false

    override fun close() {
        if (!isClosed) {
            CryptoMemory.wipe(bytes)
            isClosed = true
        }
    }

    fun isClosed(): Boolean = isClosed
}
