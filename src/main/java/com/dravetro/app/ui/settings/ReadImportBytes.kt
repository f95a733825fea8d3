/*
 * Reads the whole Uri into memory, or returns null when the resolver gives no stream.
 */
package com.dravetro.app.ui.settings

import android.content.Context
import android.net.Uri

internal fun readImportBytes(context: Context, uri: Uri): ByteArray? {
    return context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
}
