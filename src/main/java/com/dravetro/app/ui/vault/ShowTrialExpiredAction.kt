/*
 * Only ever sets the shared dialog flag to true. Nothing here sets it back to false.
 */
package com.dravetro.app.ui.vault

import androidx.compose.runtime.MutableState

internal class ShowTrialExpiredAction(
    private val showTrialExpiredDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showTrialExpiredDialog.value = true
    }
}
