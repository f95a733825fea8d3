/*
 * Builds a callback that sets the activation-dialog flag to true.
 */
package com.dravetro.app.ui.settings

import androidx.compose.runtime.MutableState

fun showActivationDialogAction(showActivationDialog: MutableState<Boolean>): () -> Unit = {
    showActivationDialog.value = true
}
