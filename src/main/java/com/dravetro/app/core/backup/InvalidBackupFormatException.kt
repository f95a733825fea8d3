package com.dravetro.app.core.backup

/**
 * Thrown when a file does not match the .dravetro format specification.
 * Caused by: invalid magic bytes, unsupported version, truncated data, malformed JSON.
 */
class InvalidBackupFormatException(
    message: String,
    cause: Throwable? = null
) : BackupException(message, cause)
