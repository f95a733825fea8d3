/*
 * The four onboarding step screens that OnboardingStepContent routes to: the language choice, the
 * master password with its entropy meter, the 24 recovery words and the final confirmation. Each
 * only draws the values it is given and reports changes through its callbacks.
 */
package com.dravetro.app.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.dravetro.app.R
import com.dravetro.app.feature.generator.EntropyCalculator
import com.dravetro.app.feature.generator.EntropyTier

/**
 * Language codes offered at step 0 with their names in their own language.
 */
private val ONBOARDING_LANGUAGES = listOf(
    "en" to "English",
    "fr" to "Français",
    "ar" to "العربية",
)

/**
 * Shows one button per entry of ONBOARDING_LANGUAGES. Tapping any of them, including the current
 * one, calls onLangChange with its code.
 */
@Composable
fun Step0LanguageSelection(
    currentLang: String,
    onLangChange: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = stringResource(R.string.onboarding_welcome),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.settings_language),
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(Modifier.height(24.dp))
        // Each pair is destructured into the language code and its display name.
        ONBOARDING_LANGUAGES.forEach { (code, name) ->
            // The current language is drawn as a filled button, the others as outlined ones.
            if (code == currentLang) {
                Button(onClick = { onLangChange(code) }, modifier = Modifier.fillMaxWidth()) {
                    Text(name)
                }
            } else {
                OutlinedButton(onClick = { onLangChange(code) }, modifier = Modifier.fillMaxWidth()) {
                    Text(name)
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Fully stateless: the entropy value comes from the caller and is not computed from the password
 * here.
 */
@Composable
fun Step1MasterPassword(
    password: String,
    confirmPassword: String,
    passwordVisible: Boolean,
    confirmVisible: Boolean,
    errorMessage: String,
    entropy: Double,
    onPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onPasswordVisibleChange: (Boolean) -> Unit,
    onConfirmVisibleChange: (Boolean) -> Unit,
    onNext: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = stringResource(R.string.onboarding_master_password),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.onboarding_step1_subtitle),
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = password,
            onValueChange = onPasswordChange,
            label = { Text(stringResource(R.string.onboarding_master_password)) },
            singleLine = true,
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            trailingIcon = {
                IconButton(onClick = { onPasswordVisibleChange(!passwordVisible) }) {
                    // The icon shows the current state of passwordVisible; tapping the button
                    // reports the opposite value.
                    PasswordVisibilityIcon(passwordVisible)
                }
            },
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        // The meter sits between the two fields and redraws with every new entropy value the
        // caller passes.
        EntropyMeter(entropy)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = confirmPassword,
            onValueChange = onConfirmPasswordChange,
            label = { Text(stringResource(R.string.onboarding_confirm_password)) },
            singleLine = true,
            visualTransformation = if (confirmVisible) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            trailingIcon = {
                IconButton(onClick = { onConfirmVisibleChange(!confirmVisible) }) {
                    // The confirm field has its own visibility flag, separate from the password
                    // field's.
                    ConfirmVisibilityIcon(confirmVisible)
                }
            },
            modifier = Modifier.fillMaxWidth()
        )
        // An empty message means no error is shown.
        if (errorMessage.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(text = errorMessage, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(16.dp))
        // Next is never disabled here; any checks on the passwords happen in onNext.
        Button(onClick = onNext, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.onboarding_next))
        }
    }
}

/**
 * Bar and label for the password's entropy; the bar is full at 128 bits, and the tier comes from
 * EntropyCalculator.classify.
 */
@Composable
private fun EntropyMeter(entropy: Double) {
    // The tier, and so the colour and label, come from EntropyCalculator.classify; the bar length
    // comes only from the bits.
    val tier = EntropyCalculator.classify(entropy)
    // android.graphics.Color.parseColor throws IllegalArgumentException for a string it cannot
    // parse, so every tier's hexColor must be in a form it accepts, such as "#RRGGBB".
    val tierColor = Color(android.graphics.Color.parseColor(tier.hexColor))
    // A when used as a value must cover every EntropyTier case, so any new tier needs a label
    // here.
    val tierLabel = when (tier) {
        EntropyTier.WEAK -> stringResource(R.string.generator_strength_weak)
        EntropyTier.FAIR -> stringResource(R.string.generator_strength_medium)
        EntropyTier.GOOD -> stringResource(R.string.generator_strength_strong)
        EntropyTier.EXCELLENT -> stringResource(R.string.generator_strength_very_strong)
    }
    LinearProgressIndicator(
        progress = { (entropy / 128.0).coerceIn(0.0, 1.0).toFloat() },
        color = tierColor,
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(4.dp))
    Text(
        text = "${entropy.toInt()} bits · $tierLabel",
        color = tierColor,
        style = MaterialTheme.typography.labelMedium
    )
}

/**
 * Shows the words passed in and the saved-words checkbox; the checked state is owned by the
 * caller.
 */
@Composable
fun Step2EmergencyKit(
    words: List<String>,
    hasSavedWords: Boolean,
    onHasSavedWordsChange: (Boolean) -> Unit,
    onNext: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState())
    ) {
        Text(
            text = stringResource(R.string.onboarding_recovery_title),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.onboarding_step2_subtitle),
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(16.dp))
        // Three numbered words per row, so 24 words fill eight rows.
        words.chunked(3).forEachIndexed { rowIndex, row ->
            Row(modifier = Modifier.fillMaxWidth()) {
                // The number is rowIndex * 3 + colIndex + 1, so the first word of the third row
                // (rowIndex 2, colIndex 0) is numbered 7. Each word gets weight 1, so a final row
                // of two words would split the width in half and not line up with the columns
                // above.
                row.forEachIndexed { colIndex, word ->
                    Text(
                        text = "${rowIndex * 3 + colIndex + 1}. $word",
                        modifier = Modifier.weight(1f).padding(vertical = 4.dp),
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.onboarding_recovery_warning),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox only reports changes; it shows whatever hasSavedWords the caller passes
            // back.
            Checkbox(checked = hasSavedWords, onCheckedChange = onHasSavedWordsChange)
            Text(stringResource(R.string.onboarding_recovery_confirmed))
        }
        Spacer(Modifier.height(16.dp))
        // Next is enabled whether or not the box is ticked; onNext decides what an unticked box
        // means.
        Button(onClick = onNext, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.onboarding_next))
        }
    }
}

/**
 * Shows the final confirmation checkbox and the button that creates the vault.
 */
@Composable
fun Step3FinalConfirmation(
    wordsConfirmed: Boolean,
    onWordsConfirmedChange: (Boolean) -> Unit,
    isInitializing: Boolean,
    onComplete: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = stringResource(R.string.onboarding_create_vault),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = wordsConfirmed, onCheckedChange = onWordsConfirmedChange)
            Text(stringResource(R.string.onboarding_recovery_confirmed))
        }
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = onComplete,
            enabled = wordsConfirmed && !isInitializing,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Unlike the lock screen's button, which swaps its label, this one keeps the finish
            // label and adds the spinner before it.
            if (isInitializing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(stringResource(R.string.onboarding_finish))
        }
    }
}
