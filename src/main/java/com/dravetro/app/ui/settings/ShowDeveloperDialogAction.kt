/*
 * Builds a callback that sets the developer-dialog flag to true.
 */
package com.dravetro.app.ui.settings

import androidx.compose.runtime.MutableState

fun showDeveloperDialogAction(showDeveloperDialog: MutableState<Boolean>): () -> Unit = {
    showDeveloperDialog.value = true
}
