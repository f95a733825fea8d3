/*
 * Routes the onboarding step index to one of four screens: language, master password, emergency
 * words and final confirmation. All state is held by the caller. This composable only reads the
 * values and reports changes through the callbacks, so each change returns here on recomposition.
 * Moving between steps happens only through onStepChange. The final step hands the password to the
 * view model, then either asks about autofill or reports the vault as created.
 */
package com.dravetro.app.ui.onboarding

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import com.dravetro.app.R

/**
 * Onboarding - Steps 0 to 3
 */
@Composable
fun AnimatedContentScope.OnboardingStepContent(
    step: Int,
    context: Context,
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
    onVaultCreated: () -> Unit,
    onAutofillDialogChange: (Boolean) -> Unit,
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
            onNext = {
                if (password != confirmPassword) {
                    // Only equality is checked here, so any matching pair advances to step 2.
                    onErrorChange(context.getString(R.string.onboarding_error_mismatch))
                } else {
                    onStepChange(2)
                }
            }
        )
        // The checkbox callback flips hasSavedWords. onNext advances whatever its value.
        2 -> Step2EmergencyKit(
            words = words,
            hasSavedWords = hasSavedWords,
            onHasSavedWordsChange = { onHasSavedWordsChange(!hasSavedWords) },
            onNext = { onStepChange(3) }
        )
        // wordsConfirmed is passed straight through, but completion is gated on hasSavedWords from
        // step 2.
        3 -> Step3FinalConfirmation(
            wordsConfirmed = wordsConfirmed,
            onWordsConfirmedChange = onWordsConfirmedChange,
            isInitializing = isInitializing,
            onComplete = {
                if (hasSavedWords) {
                    // createVault calls back only on success. On failure nothing happens and the
                    // screen stays on step 3.
                    viewModel.createVault(password, context) {
                        // Offer to enable autofill when this app is not yet the active service
                        if (!SecurityHelper.isAutofillEnabled(context)) {
                            // Finishing is left to the dialog's actions, which call
                            // onVaultCreated or onDismiss.
                            onAutofillDialogChange(true)
                        } else {
                            onVaultCreated()
                        }
                    }
                }
            }
        )
    }
}
