/*
 * Copies each confirmation value it receives into shared state, so false can undo an earlier true.
 */
package com.dravetro.app.ui.onboarding

class WordsConfirmedHandler(
    private val wordsConfirmed: androidx.compose.runtime.MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(confirmed: Boolean) {
        wordsConfirmed.value = confirmed
    }
}
