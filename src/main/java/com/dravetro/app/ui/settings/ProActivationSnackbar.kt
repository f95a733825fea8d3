/*
 * Shows a French snackbar announcing lifetime Pro activation, suspending until it is dismissed.
 */
package com.dravetro.app.ui.settings

import androidx.compose.material3.SnackbarHostState

suspend fun proActivationSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("F\u00e9licitations ! Dravetro Pro est activ\u00e9 \u00e0 vie.")
}
