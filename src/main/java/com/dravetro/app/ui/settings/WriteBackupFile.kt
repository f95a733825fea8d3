/*
 * Writes the backup bytes to a user-chosen Uri through the content resolver.
 */
package com.dravetro.app.ui.settings

import android.content.Context
import android.net.Uri

/**
 * Writes the backup data to the given file [uri] via [context]'s
 * [android.content.ContentResolver].
 */
private suspend fun writeBackupFile(
    context: Context,
    uri: Uri,
    backupData: ByteArray,
) {
    // If openOutputStream returns null, nothing is written and no error is raised. The use block
    // closes the stream even if the write throws.
    context.contentResolver.openOutputStream(uri)?.use { stream ->
        stream.write(backupData)
        stream.flush()
    }
}
