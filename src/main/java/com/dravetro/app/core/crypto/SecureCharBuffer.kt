/*
 * Wraps a char array and wipes it on the first close; later closes do nothing. The array stays
 * reachable after close but holds wiped data.
 */
package com.dravetro.app.core.crypto

/**
 * Memory-safe char array wrapper.
 * Wipes its contents once disposed via .close().
 */
class SecureCharBuffer(val chars: CharArray) : AutoCloseable {
    /**
     * Volatile, so isClosed() called from another thread sees the latest value.
     */
    @Volatile
    private var isClosed = false

    override fun close() {
        if (!isClosed) {
            CryptoMemory.wipe(chars)
            isClosed = true
        }
    }

    fun isClosed(): Boolean = isClosed
}
