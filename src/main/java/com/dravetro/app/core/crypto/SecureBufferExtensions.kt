/*
 * Runs a block on a byte or char array and wipes the array in finally, whether the block returns
 * or throws. If the block returns the array itself, the caller receives wiped contents.
 */
package com.dravetro.app.core.crypto

/**
 * Utility extensions to execute logic on secret buffers and guarantee they are wiped.
 */
inline fun <R> ByteArray.useClean(block: (ByteArray) -> R): R {
    try {
        return block(this)
    } finally {
        CryptoMemory.wipe(this)
    }
}

inline fun <R> CharArray.useClean(block: (CharArray) -> R): R {
    try {
        return block(this)
    } finally {
        CryptoMemory.wipe(this)
    }
}
