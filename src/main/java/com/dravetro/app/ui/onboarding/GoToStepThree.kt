/*
 * Moves onboarding to step 3 unconditionally, with no checks of its own.
 */
package com.dravetro.app.ui.onboarding

class GoToStepThree(
    private val currentStep: androidx.compose.runtime.MutableIntState,
) : () -> Unit {
    override fun invoke() {
        currentStep.value = 3
    }
}
