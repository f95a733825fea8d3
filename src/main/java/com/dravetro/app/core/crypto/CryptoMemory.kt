/*
 * Zeroes byte and char buffers that held secrets, and wraps a block so that its buffer is wiped
 * afterwards whether the block returns or throws. The wrappers wipe the caller's own array, so
 * that array must not be used after the block.
 */
package com.dravetro.app.core.crypto

/**
 * Utility per azzerare in sicurezza buffer di memoria (ByteArray e CharArray) utilizzati
 * durante le operazioni crittografiche sensibili (password, chiavi intermedie, master key).
 */
object CryptoMemory {

    /**
     * Azzera in modo sicuro un ByteArray riempiendolo con zeri. Un buffer null viene ignorato.
     */
    fun wipe(buffer: ByteArray?) {
        // Empty arrays are skipped as well as null ones, so optional buffers can be passed without
        // a check.
        if (buffer != null && buffer.isNotEmpty()) {
            buffer.fill(0.toByte())
        }
    }

    /**
     * Azzera in modo sicuro un CharArray riempiendolo con caratteri nulli (null-char). Un buffer null viene ignorato.
     */
    fun wipe(buffer: CharArray?) {
        if (buffer != null && buffer.isNotEmpty()) {
            buffer.fill('\u0000')
        }
    }

    /**
     * Esegue un blocco di istruzioni utilizzando il buffer, assicurandosi che il buffer
     * venga pulito (wipe) al termine.
     */
    inline fun <R> withCleanBuffer(buffer: ByteArray, block: (ByteArray) -> R): R {
        try {
            // The value is returned before the wipe runs, so a block that returns the buffer
            // itself hands back an all-zero array.
            return block(buffer)
        } finally {
            wipe(buffer)
        }
    }

    /**
     * Esegue un blocco di istruzioni utilizzando il CharArray, assicurandosi che venga pulito.
     */
    inline fun <R> withCleanChars(buffer: CharArray, block: (CharArray) -> R): R {
        try {
            return block(buffer)
        } finally {
            wipe(buffer)
        }
    }
}
