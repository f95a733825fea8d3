/*
 * Keeps at most six digits, so input "12a34567" is stored as "123456".
 */
package com.dravetro.app.ui.sync

import androidx.compose.runtime.MutableState

internal class QrPinInputHandler(
    private val qrPinInput: MutableState<String>
) : (String) -> Unit {
    override fun invoke(input: String) {
        qrPinInput.value = input.filter { it.isDigit() }.take(6)
    }
}
