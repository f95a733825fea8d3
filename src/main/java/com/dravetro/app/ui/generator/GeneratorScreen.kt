/*
 * Generator screen with two tabs over the shared bottom bar. The password tab builds a random
 * password from a length slider and the character-class switches; the passphrase tab builds one
 * from a word count, a separator and a word-list language. Every control hands its new value to
 * the handler beside it in this package, which stores it and regenerates. The shown result can be
 * copied, and its entropy and strength tier follow it.
 */
package com.dravetro.app.ui.generator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.dravetro.app.R
import com.dravetro.app.feature.generator.EntropyCalculator
import com.dravetro.app.feature.generator.EntropyTier
import com.dravetro.app.feature.generator.PassphraseConfig
import com.dravetro.app.feature.generator.PassphraseLanguage
import com.dravetro.app.feature.generator.PasswordGenerator
import com.dravetro.app.feature.generator.PasswordOptions
import com.dravetro.app.ui.common.CopyButton
import com.dravetro.app.ui.common.DravetroBottomBar

/**
 * Keeps all generator state in remembered locals and shows the password tab at index 0 and the
 * passphrase tab otherwise. Both results are held at once, so switching tabs keeps each one, but
 * all of it is lost when the activity is recreated.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GeneratorScreen(
    onNavigate: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // One PasswordGenerator is made per composition and is passed to every handler and to the
    // entropy calculation.
    val generator = remember { PasswordGenerator() }
    val snackbarHostState = remember { SnackbarHostState() }
    // Tab index: 0 is the password tab, and any other value shows the passphrase tab.
    val selectedTab = remember { mutableIntStateOf(0) }

    // The length is stored as a Float because the Slider works in floats. Every reader truncates
    // it with toInt.
    val length = remember { mutableFloatStateOf(16f) }
    val includeUppercase = remember { mutableStateOf(true) }
    val includeLowercase = remember { mutableStateOf(true) }
    val includeDigits = remember { mutableStateOf(true) }
    val includeSymbols = remember { mutableStateOf(true) }
    val excludeAmbiguous = remember { mutableStateOf(false) }
    // The first password is built from the PasswordOptions() defaults, not from the states above.
    // The first result matches the shown controls only while those defaults equal these starting
    // values.
    val generatedPassword = remember { mutableStateOf(generator.generate(PasswordOptions())) }
    // Rebuilt on each composition from the switches, so every handler starts from what is shown.
    val currentOptions = PasswordOptions(
        length = length.floatValue.toInt(),
        includeUppercase = includeUppercase.value,
        includeLowercase = includeLowercase.value,
        includeDigits = includeDigits.value,
        includeSymbols = includeSymbols.value,
        excludeAmbiguous = excludeAmbiguous.value,
    )

    // The word count is a Float for the same reason as the length, and it is read back with toInt.
    val wordsCount = remember { mutableFloatStateOf(4f) }
    val separator = remember { mutableStateOf("-") }
    // The passphrase word list starts as French.
    val passphraseLanguage = remember { mutableStateOf(PassphraseLanguage.FRENCH) }
    // Like the first password, the first passphrase comes from PassphraseConfig() defaults rather
    // than from the states just above.
    val generatedPassphrase = remember { mutableStateOf(generator.generatePassphrase(PassphraseConfig())) }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = { TopAppBar(title = { Text(stringResource(R.string.generator_title)) }) },
        bottomBar = { DravetroBottomBar(selectedRoute = "generator", onNavigate = onNavigate) },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState()),
        ) {
            // TabsContent receives the state object itself, not its value, so its tabs can change
            // the index that picks the branch below.
            TabRow(selectedTabIndex = selectedTab.intValue) {
                TabsContent(selectedTab)
            }
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (selectedTab.intValue == 0) {
                    // Reads the state value here so the card recomposes as soon as a handler
                    // stores a new password.
                    val password = generatedPassword.value
                    // The entropy is recalculated from the actual generated text on each
                    // composition, rather than from the options.
                    ResultCard(
                        result = password,
                        entropy = generator.calculateEntropy(password),
                        snackbarHostState = snackbarHostState,
                        onRegenerate = {
                            regeneratePassword(
                                generator, currentOptions, includeUppercase, includeLowercase,
                                includeDigits, includeSymbols, generatedPassword,
                            )
                        },
                    )
                    // Shows the truncated length, the same value currentOptions uses.
                    Text(stringResource(R.string.generator_length, length.floatValue.toInt()))
                    // The range 8 to 64 spans 56 intervals, and 55 steps make 56 intervals. That
                    // gives one stop per whole number, so the length is always an integer from 8
                    // to 64.
                    Slider(
                        value = length.floatValue,
                        onValueChange = {
                            onPasswordLengthChange(
                                it, generator, currentOptions, length, includeUppercase,
                                includeLowercase, includeDigits, includeSymbols, generatedPassword,
                            )
                        },
                        valueRange = 8f..64f,
                        steps = 55,
                    )
                    // Each class switch passes its own state first and the other three class
                    // states after it. The handler can then check the new flag against the rest
                    // before storing it and regenerating.
                    OptionSwitch(stringResource(R.string.generator_uppercase), includeUppercase) {
                        onUppercaseChange(
                            it, generator, currentOptions, includeUppercase, includeLowercase,
                            includeDigits, includeSymbols, generatedPassword,
                        )
                    }
                    // Same call shape as above: lowercase moves to the front and uppercase joins
                    // the others.
                    OptionSwitch(stringResource(R.string.generator_lowercase), includeLowercase) {
                        onLowercaseChange(
                            it, generator, currentOptions, includeLowercase, includeUppercase,
                            includeDigits, includeSymbols, generatedPassword,
                        )
                    }
                    OptionSwitch(stringResource(R.string.generator_digits), includeDigits) {
                        onDigitsChange(
                            it, generator, currentOptions, includeDigits, includeUppercase,
                            includeLowercase, includeSymbols, generatedPassword,
                        )
                    }
                    OptionSwitch(stringResource(R.string.generator_symbols), includeSymbols) {
                        onSymbolsChange(
                            it, generator, currentOptions, includeSymbols, includeUppercase,
                            includeLowercase, includeDigits, generatedPassword,
                        )
                    }
                    // This switch gets a prepared handler object instead of a lambda. Only the
                    // ambiguous-character state is passed, and the character-class states are not.
                    OptionSwitch(
                        stringResource(R.string.generator_exclude_ambiguous),
                        excludeAmbiguous,
                        ExcludeAmbiguousToggle(generator, currentOptions, excludeAmbiguous, generatedPassword),
                    )
                } else {
                    // The passphrase branch reads its state here so that a new passphrase or a new
                    // setting recomposes it.
                    val passphrase = generatedPassphrase.value
                    // The word list is chosen here only to get its size for the entropy. English
                    // maps to BIP39_WORDS.
                    val wordList = when (passphraseLanguage.value) {
                        PassphraseLanguage.FRENCH -> PasswordGenerator.FRENCH_WORDS
                        PassphraseLanguage.ARABIC -> PasswordGenerator.ARABIC_WORDS
                        PassphraseLanguage.ENGLISH -> PasswordGenerator.BIP39_WORDS
                    }
                    // The entropy depends only on the word count and the list size. Changing the
                    // separator never changes the bits shown, while changing the count or the
                    // language does.
                    ResultCard(
                        result = passphrase,
                        entropy = EntropyCalculator.calculatePassphraseEntropy(
                            wordCount = wordsCount.floatValue.toInt(),
                            dictionarySize = wordList.size,
                        ),
                        snackbarHostState = snackbarHostState,
                        onRegenerate = GeneratePassphraseAction(
                            generator, wordsCount, separator, passphraseLanguage, generatedPassphrase,
                        ),
                    )
                    // Shows the truncated word count, the same value used for the entropy.
                    Text(stringResource(R.string.generator_words_count, wordsCount.floatValue.toInt()))
                    // The range 3 to 10 with 6 steps gives 8 stops, one per whole number of words.
                    Slider(
                        value = wordsCount.floatValue,
                        onValueChange = {
                            onPassphraseWordsChange(
                                it, generator, wordsCount, separator, passphraseLanguage, generatedPassphrase,
                            )
                        },
                        valueRange = 3f..10f,
                        steps = 6,
                    )
                    // Every keystroke goes to the handler, so the passphrase can change while the
                    // user is still typing the separator. The field also accepts an empty
                    // separator.
                    OutlinedTextField(
                        value = separator.value,
                        onValueChange = {
                            onPassphraseSeparatorChange(
                                it, generator, separator, wordsCount, passphraseLanguage, generatedPassphrase,
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.generator_separator)) },
                        singleLine = true,
                    )
                    // The chip labels are fixed native language names, so they do not follow the
                    // interface language.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf(
                            PassphraseLanguage.FRENCH to "Français",
                            PassphraseLanguage.ARABIC to "العربية",
                            PassphraseLanguage.ENGLISH to "English",
                        ).forEach { (language, label) ->
                            FilterChip(
                                selected = passphraseLanguage.value == language,
                                onClick = PassphraseLanguageAction(
                                    language, generator, passphraseLanguage, wordsCount, separator, generatedPassphrase,
                                ),
                                label = { PassphraseLabelContent(label)() },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows one result with its copy and regenerate buttons, then the entropy in bits and the tier
 * EntropyCalculator gives it.
 */
@Composable
private fun ResultCard(
    result: String,
    entropy: Double,
    snackbarHostState: SnackbarHostState,
    onRegenerate: () -> Unit,
) {
    // The tier is derived from the entropy passed in, so it always matches the number shown beside
    // it.
    val tier = EntropyCalculator.classify(entropy)
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = result,
                style = MaterialTheme.typography.titleMedium,
                fontFamily = FontFamily.Monospace,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Color.parseColor throws on text it cannot read, so each tier's hexColor must be
                // in a form it accepts, such as "#RRGGBB".
                Text(
                    text = stringResource(R.string.generator_entropy, entropy) + " · " + stringResource(tier.labelRes()),
                    color = Color(android.graphics.Color.parseColor(tier.hexColor)),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                // Copies the shown result. CopyButton's clipboard cleaner later clears the copied
                // text.
                CopyButton(
                    text = result,
                    contentDescription = stringResource(R.string.generator_copy_label),
                    snackbarHostState = snackbarHostState,
                )
                // The icon and the full-width button below call the same onRegenerate handler.
                IconButton(onClick = onRegenerate) {
                    Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.generator_btn_generate_desc))
                }
            }
            Button(onClick = onRegenerate, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.generator_generate))
            }
        }
    }
}

/**
 * The switch only reads the state and never writes it. onChange must store the new value itself,
 * or the switch snaps back to its old position.
 */
@Composable
private fun OptionSwitch(label: String, state: MutableState<Boolean>, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = state.value, onCheckedChange = onChange)
    }
}

/**
 * An exhaustive when, so a new EntropyTier cannot compile until it has a label. The tier names and
 * the resource names differ, for example FAIR uses generator_strength_medium.
 */
private fun EntropyTier.labelRes(): Int = when (this) {
    EntropyTier.WEAK -> R.string.generator_strength_weak
    EntropyTier.FAIR -> R.string.generator_strength_medium
    EntropyTier.GOOD -> R.string.generator_strength_strong
    EntropyTier.EXCELLENT -> R.string.generator_strength_very_strong
}
