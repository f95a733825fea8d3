package com.dravetro.app.core.backup

/**
 * Base exception for backup/restore operations.
 */
open class BackupException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
