/*
 * Builds a callback that sets the timeout-dialog flag to true.
 */
package com.dravetro.app.ui.settings

import androidx.compose.runtime.MutableState

fun showTimeoutDialogAction(showTimeoutDialog: MutableState<Boolean>): () -> Unit = {
    showTimeoutDialog.value = true
}
