/*
 * Icon button that puts a sensitive text on the clipboard through ClipboardCleaner, which arms the
 * delayed, hash-checked clear (an in-process timer and a ClipboardCleanerWorker job), then confirms
 * the copy in the caller's snackbar host.
 */
package com.dravetro.app.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.dravetro.app.R
import com.dravetro.app.core.security.ClipboardCleaner
import kotlinx.coroutines.launch

@Composable
fun CopyButton(
    text: String,
    contentDescription: String,
    snackbarHostState: SnackbarHostState,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboardCleaner = remember(context) { ClipboardCleaner(context.applicationContext) }
    val copiedMessage = stringResource(R.string.totp_copied)
    IconButton(
        onClick = {
            clipboardCleaner.copyWithAutoClear(text = text, scope = scope)
            scope.launch { snackbarHostState.showSnackbar(copiedMessage) }
        }
    ) {
        Icon(Icons.Default.ContentCopy, contentDescription = contentDescription)
    }
}
