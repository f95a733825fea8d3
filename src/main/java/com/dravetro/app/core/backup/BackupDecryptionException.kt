package com.dravetro.app.core.backup

/**
 * Thrown when .dravetro file decryption fails.
 * Caused by: invalid master password, corrupted data, authentication tag mismatch.
 */
class BackupDecryptionException(
    message: String,
    cause: Throwable? = null
) : BackupException(message, cause)
