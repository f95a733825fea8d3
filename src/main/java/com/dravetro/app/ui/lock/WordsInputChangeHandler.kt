/*
 * Handles edits to the words field: it stores the new text and clears any error, so typing removes
 * a stale message.
 */
package com.dravetro.app.ui.lock

import androidx.compose.runtime.MutableState

internal class WordsInputChangeHandler(
    private val wordsInput: MutableState<String>,
    private val errorMessage: MutableState<String?>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        wordsInput.value = value
        errorMessage.value = null
    }
}
