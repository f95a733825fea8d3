/*
 * Routes the onboarding step index to one of four screens: language, master password, emergency
 * words and final confirmation. All state is held by the caller. This composable only reads the
 * values and reports changes through the callbacks, so each change returns here on recomposition.
 * Moving between steps happens through onStepChange, and through onPasswordNext once step 1's
 * checks pass. The final step runs onCreateVault, which then either asks about autofill or reports
 * the vault as created.
 */
package com.dravetro.app.ui.onboarding

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

/**
 * Onboarding - Steps 0 to 3
 */
@Composable
fun AnimatedContentScope.OnboardingStepContent(
    step: Int,
    viewModel: OnboardingViewModel,
    currentLang: String,
    onLangChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    confirmPassword: String,
    onConfirmPasswordChange: (String) -> Unit,
    passwordVisible: Boolean,
    onPasswordVisibleChange: (Boolean) -> Unit,
    confirmVisible: Boolean,
    onConfirmVisibleChange: (Boolean) -> Unit,
    errorMessage: String,
    onErrorChange: (String) -> Unit,
    words: List<String>,
    hasSavedWords: Boolean,
    onHasSavedWordsChange: (Boolean) -> Unit,
    wordsConfirmed: Boolean,
    onWordsConfirmedChange: (Boolean) -> Unit,
    onStepChange: (Int) -> Unit,
    isInitializing: Boolean,
    onPasswordNext: () -> Unit,
    onCreateVault: () -> Unit,
) {
    // The when has no else branch, so a step outside 0 to 3 renders nothing.
    when (step) {
        0 -> Step0LanguageSelection(
            currentLang = currentLang,
            onLangChange = onLangChange
        )
        // Entropy is recomputed from the current password on every recomposition. Each edit also
        // clears errorMessage, so a stale mismatch error disappears while typing. The visibility
        // callbacks ignore their argument and send the negation of the current flag.
        1 -> Step1MasterPassword(
            password = password,
            confirmPassword = confirmPassword,
            passwordVisible = passwordVisible,
            confirmVisible = confirmVisible,
            errorMessage = errorMessage,
            entropy = viewModel.calculateEntropy(password),
            onPasswordChange = { onPasswordChange(it); onErrorChange("") },
            onConfirmPasswordChange = { onConfirmPasswordChange(it); onErrorChange("") },
            onPasswordVisibleChange = { onPasswordVisibleChange(!passwordVisible) },
            onConfirmVisibleChange = { onConfirmVisibleChange(!confirmVisible) },
            onNext = onPasswordNext
        )
        // The checkbox callback flips hasSavedWords. onNext advances whatever its value.
        2 -> Step2EmergencyKit(
            words = words,
            hasSavedWords = hasSavedWords,
            onHasSavedWordsChange = { onHasSavedWordsChange(!hasSavedWords) },
            onNext = { onStepChange(3) }
        )
        // wordsConfirmed is passed straight through. Completion stores the backup reminder from
        // hasSavedWords before creating the vault.
        3 -> Step3FinalConfirmation(
            wordsConfirmed = wordsConfirmed,
            onWordsConfirmedChange = onWordsConfirmedChange,
            isInitializing = isInitializing,
            onComplete = onCreateVault
        )
    }
}
