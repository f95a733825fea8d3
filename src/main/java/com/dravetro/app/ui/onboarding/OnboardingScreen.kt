/*
 * The first screen of a new install. It holds the onboarding state (step, language, passwords,
 * visibility flags, saved-words flags and the autofill offer) and hands it, together with the
 * handler classes of this package, to OnboardingStepContent inside a crossfading AnimatedContent.
 * The step starts at 1 once a language was chosen, because choosing one recreates the activity.
 * After the vault is created, the autofill offer ends in onOnboardingComplete either way.
 */
package com.dravetro.app.ui.onboarding

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dravetro.app.R
import com.dravetro.app.core.security.SecurityWindowHelper
import com.dravetro.app.core.util.LocaleHelper

/**
 * Owns every piece of onboarding state and passes values down with handlers that receive the
 * MutableState objects, so the step composables stay stateless.
 */
@Composable
fun OnboardingScreen(
    onOnboardingComplete: () -> Unit,
    viewModel: OnboardingViewModel = viewModel(),
) {
    val context = LocalContext.current
    // The preferences object is remembered, so it is looked up once while this screen stays in
    // composition; LanguageChosenListener receives the same instance.
    val prefs = remember { context.getSharedPreferences("dravetro_vault_prefs", Context.MODE_PRIVATE) }

    // Read once because of remember: step 0 is shown only while "initial_lang_chosen" is missing
    // or false.
    val currentStep = remember { mutableIntStateOf(if (prefs.getBoolean("initial_lang_chosen", false)) 1 else 0) }
    val currentLang = remember { mutableStateOf(LocaleHelper.getSelectedLanguage(context)) }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val confirmVisible = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val hasSavedWords = remember { mutableStateOf(false) }
    val wordsConfirmed = remember { mutableStateOf(false) }
    val showAutofillDialog = remember { mutableStateOf(false) }

    // The `by` delegates make words and isInitializing plain values that recompose on each flow
    // emission.
    val words by viewModel.recoveryWords.collectAsState()
    val isInitializing by viewModel.isInitializing.collectAsState()

    // The confirm and dismiss actions share this lambda to close the autofill dialog.
    val onAutofillDialogChange: (Boolean) -> Unit = { showAutofillDialog.value = it }

    // During the crossfade AnimatedContent calls the lambda for both the outgoing and the incoming
    // step, so step can differ from currentStep.intValue.
    AnimatedContent(
        targetState = currentStep.intValue,
        transitionSpec = OnboardingContentTransform,
        label = "onboarding_step"
    ) { step ->
        OnboardingStepContent(
            step = step,
            viewModel = viewModel,
            currentLang = currentLang.value,
            onLangChange = LanguageChosenListener(prefs, context, currentLang, currentStep),
            password = password.value,
            onPasswordChange = PasswordChangedHandler(password, errorMessage),
            confirmPassword = confirmPassword.value,
            onConfirmPasswordChange = ConfirmPasswordChangedHandler(confirmPassword, errorMessage),
            passwordVisible = passwordVisible.value,
            onPasswordVisibleChange = { passwordVisible.value = it },
            confirmVisible = confirmVisible.value,
            onConfirmVisibleChange = { confirmVisible.value = it },
            errorMessage = errorMessage.value.orEmpty(),
            onErrorChange = { errorMessage.value = it.ifEmpty { null } },
            words = words,
            hasSavedWords = hasSavedWords.value,
            onHasSavedWordsChange = { hasSavedWords.value = it },
            wordsConfirmed = wordsConfirmed.value,
            onWordsConfirmedChange = WordsConfirmedHandler(wordsConfirmed),
            onStepChange = { currentStep.intValue = it },
            isInitializing = isInitializing,
            onPasswordNext = NextStepAction(context, password, errorMessage, confirmPassword, currentStep),
            onCreateVault = CreateVaultAction(context, viewModel, hasSavedWords, password, onOnboardingComplete, showAutofillDialog),
        )
    }

    // Outside the AnimatedContent, the dialog is drawn over whatever step is showing.
    if (showAutofillDialog.value) {
        // The same dismiss action serves both a tap outside the dialog and the Cancel button.
        val dismiss = AutofillDismissAction(
            onDismiss = onOnboardingComplete,
            onAutofillDialogChange = onAutofillDialogChange
        )
        AlertDialog(
            onDismissRequest = dismiss,
            properties = SecurityWindowHelper.secureDialogProperties,
            title = { Text("Autofill") },
            text = { Text("Turn on autofill to fill your saved logins in other apps.") },
            confirmButton = {
                TextButton(
                    onClick = AutofillSettingsAction(
                        context = context,
                        onVaultCreated = onOnboardingComplete,
                        onAutofillDialogChange = onAutofillDialogChange
                    )
                ) { Text(stringResource(R.string.action_ok)) }
            },
            dismissButton = {
                TextButton(onClick = dismiss) { Text(stringResource(R.string.action_cancel)) }
            }
        )
    }
}
