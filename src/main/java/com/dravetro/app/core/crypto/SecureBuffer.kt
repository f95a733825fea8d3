/*
 * Defines a byte array that is wiped on close. wrap adopts the given array without copying it, and
 * allocate creates a zero-filled array of the given size.
 */
package com.dravetro.app.core.crypto

/**
 * Explicit interface for memory-safe secret buffers.
 * Acts as a structural boundary to track where we handle plaintext secrets.
 */
interface SecureBuffer : AutoCloseable {
    val bytes: ByteArray
    
    override fun close()

    companion object {
        fun wrap(bytes: ByteArray): SecureBuffer = SecureByteBuffer(bytes)
        fun allocate(size: Int): SecureBuffer = SecureByteBuffer(ByteArray(size))
    }
}
