/*
 * Produces random passwords and passphrases, drawing every random choice from one SecureRandom,
 * and estimates their strength. Password generation filters the character sets, takes one
 * character from each enabled class, fills the remaining length from all enabled classes together,
 * then shuffles the result. Passphrase generation draws words with replacement from the chosen
 * language's list, applies one casing mode, and may append a single digit. The PasswordOptions
 * overloads convert to GeneratorConfig first, and entropy comes from EntropyCalculator, either
 * from a finished string or from pool size and length.
 */
package com.dravetro.app.feature.generator

import com.dravetro.app.core.recovery.Bip39WordList
import java.security.SecureRandom
import java.util.Locale

/**
 * Secure password and passphrase generation using SecureRandom.
 */
class PasswordGenerator(
    private val secureRandom: SecureRandom = SecureRandom()
) {
    /**
     * Generates a password according to the specified configuration.
     * Guarantees at least one character from each selected character class.
     */
    fun generatePassword(config: GeneratorConfig): String {
        // Lengths below 4 are rejected even when fewer classes are enabled; with at most four
        // pools, this also satisfies the later length-versus-classes check.
        require(config.length >= 4) { "Minimum password length is 4 (requested: ${config.length})" }

        // Symbols come from the config's custom set, not the SYMBOLS constant; only these local
        // copies are filtered.
        var effectiveSymbols = config.customSymbols
        var effectiveUpper = UPPERCASE
        var effectiveLower = LOWERCASE
        var effectiveDigits = DIGITS

        // With filtering, uppercase drops I, O, B and S (22 left), lowercase drops l (25 left) and
        // digits drop 0, 1, 5 and 8 (6 left).
        if (config.excludeAmbiguous) {
            effectiveUpper = effectiveUpper.filter { it !in AMBIGUOUS_CHARS }
            effectiveLower = effectiveLower.filter { it !in AMBIGUOUS_CHARS }
            effectiveDigits = effectiveDigits.filter { it !in AMBIGUOUS_CHARS }
            effectiveSymbols = effectiveSymbols.filter { it !in AMBIGUOUS_CHARS }
        }

        // Pool order is upper, lower, digits, symbols, which fixes the order of the guaranteed
        // characters before the shuffle.
        val activePools = mutableListOf<String>()
        if (config.includeUpper) activePools.add(effectiveUpper)
        if (config.includeLower) activePools.add(effectiveLower)
        if (config.includeDigits) activePools.add(effectiveDigits)
        if (config.includeSymbols) activePools.add(effectiveSymbols)

        require(activePools.isNotEmpty()) { "At least one character set must be enabled" }
        require(config.length >= activePools.size) {
            "Password length (${config.length}) cannot be smaller than active character classes (${activePools.size})"
        }

        val passwordList = ArrayList<Char>(config.length)

        for (pool in activePools) {
            // A pool can be empty here when the custom symbol set is empty or made only of
            // ambiguous characters.
            require(pool.isNotEmpty()) { "Active character pool is empty after ambiguous character filtering" }
            passwordList.add(pool[secureRandom.nextInt(pool.length)])
        }

        // Filler characters come from the joined pools, so a class is weighted by its size: with
        // upper and digits, a digit has a 10/36 chance. Characters repeated in customSymbols are
        // weighted more heavily.
        val fullPool = activePools.joinToString("")
        while (passwordList.size < config.length) {
            passwordList.add(fullPool[secureRandom.nextInt(fullPool.length)])
        }

        // Fisher-Yates shuffle so the guaranteed characters are not at fixed positions
        for (i in passwordList.size - 1 downTo 1) {
            // Drawing j from 0..i inclusive lets an element stay in place, which keeps every
            // permutation equally likely.
            val j = secureRandom.nextInt(i + 1)
            val temp = passwordList[i]
            passwordList[i] = passwordList[j]
            passwordList[j] = temp
        }

        return passwordList.joinToString("")
    }

    /**
     * Generates a passphrase of the specified configuration.
     */
    fun generatePassphrase(config: PassphraseConfig): String {
        require(config.wordCount in 3..10) { "Passphrase word count must be between 3 and 10 (requested: ${config.wordCount})" }

        val wordList = when (config.language) {
            PassphraseLanguage.FRENCH -> FRENCH_WORDS
            PassphraseLanguage.ARABIC -> ARABIC_WORDS
            PassphraseLanguage.ENGLISH -> BIP39_WORDS
        }

        // The English list comes from Bip39WordList, so an empty list fails here instead of in
        // nextInt.
        require(wordList.isNotEmpty()) { "Wordlist is not loaded for ${config.language}" }

        val words = ArrayList<String>(config.wordCount)
        repeat(config.wordCount) {
            // Each word is drawn independently, so a passphrase can repeat a word.
            var word = wordList[secureRandom.nextInt(wordList.size)]
            when (config.capitalization) {
                CapitalizationMode.UPPERCASE -> word = word.uppercase(Locale.US)
                // Only the first character changes; the rest keep the list's casing.
                CapitalizationMode.TITLE_CASE -> word = word.replaceFirstChar { it.titlecase(Locale.US) }
                CapitalizationMode.LOWERCASE -> word = word.lowercase(Locale.US)
            }
            words.add(word)
        }

        if (config.digitPlacement != DigitPlacement.NONE) {
            // One digit from 0 to 9 is added to the whole passphrase, not one per word.
            val digit = secureRandom.nextInt(10).toString()
            when (config.digitPlacement) {
                DigitPlacement.END -> {
                    // For example, "lune", "jade" and digit 7 give "lune-jade7" with the default
                    // separator.
                    words[words.size - 1] += digit
                }
                DigitPlacement.RANDOM_WORD -> {
                    val wordIndex = secureRandom.nextInt(words.size)
                    words[wordIndex] += digit
                }
                else -> {}
            }
        }

        return words.joinToString(config.separator)
    }

    /**
     * Convenience overloads.
     */
    fun generate(options: PasswordOptions): String = generatePassword(options.toGeneratorConfig())

    fun generatePassword(options: PasswordOptions): String = generatePassword(options.toGeneratorConfig())

    fun generatePassphrase(wordCount: Int = 4, separator: String = "-"): String {
        // Counts of 1 or 2 become 3 and counts above 10 become 10; every other setting keeps its
        // PassphraseConfig default.
        require(wordCount > 0) { "Le nombre de mots doit être strictement supérieur à 0" }
        val coercedCount = wordCount.coerceIn(3, 10)
        return generatePassphrase(PassphraseConfig(wordCount = coercedCount, separator = separator))
    }

    fun calculateEntropy(password: String): Double {
        return EntropyCalculator.calculateEffectiveEntropy(password)
    }

    fun calculatePasswordEntropy(password: String): Double = calculateEntropy(password)

    /**
     * The estimate is computed from the settings alone, assuming each character is drawn uniformly
     * from the summed pool.
     */
    fun calculateEntropy(options: PasswordOptions): Double {
        val config = options.toGeneratorConfig()
        val enabledSets = listOfNotNull(
            UPPERCASE.takeIf { config.includeUpper }, LOWERCASE.takeIf { config.includeLower },
            DIGITS.takeIf { config.includeDigits }, config.customSymbols.takeIf { config.includeSymbols },
        )
        // The full length of customSymbols is counted, duplicates included.
        var poolSize = enabledSets.sumOf { it.length }

        if (config.excludeAmbiguous) {
            // As generatePassword filters each enabled set, only their ambiguous characters are
            // subtracted, floored at 1; for example, upper, lower and digits give 62 - 9 = 53, and
            // lower alone 26 - 1 = 25.
            poolSize = (poolSize - enabledSets.sumOf { set -> set.count { it in AMBIGUOUS_CHARS } }).coerceAtLeast(1)
        }

        return EntropyCalculator.calculatePoolEntropy(config.length, poolSize)
    }

    /**
     * Each upper bound is exclusive: 49.9 is "Faible", 50 is "Moyen" and 90 is "Très fort".
     */
    fun strengthLabel(entropy: Double): String {
        return when {
            entropy < 50 -> "Faible"
            entropy < 70 -> "Moyen"
            entropy < 90 -> "Fort"
            else -> "Très fort"
        }
    }

    companion object {
        const val UPPERCASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        const val LOWERCASE = "abcdefghijklmnopqrstuvwxyz"
        const val DIGITS = "0123456789"
        const val SYMBOLS = "!@#$%^&*()_+-=[]{}|;:,.<>?/~"
        /**
         * These characters are removed when excludeAmbiguous is set, and the set's size is
         * subtracted in the pool-based entropy estimate.
         */
        val AMBIGUOUS_CHARS = setOf('I', 'l', '1', '|', 'O', '0', '8', 'B', 'S', '5')

        /**
         * The French words are written in plain ASCII letters without accents.
         */
        val FRENCH_WORDS = listOf(
            "soleil", "lune", "montagne", "cascade", "navire", "etoile", "jardin",
            "foret", "nuage", "chateau", "horizon", "tigre", "faucon", "flamme", "boussole",
            "cristal", "vallee", "riviere", "ocean", "volcan", "argent", "orage", "desert",
            "eclair", "mirage", "oasis", "rubis", "saphir", "diamant", "cuivre", "bronze",
            "colibri", "panthere", "renard", "dauphin", "aurore", "comete", "cyclone",
            "epervier", "lotus", "platine", "quartz", "roseau", "tornade", "zodiaque",
            "bouclier", "armure", "sentinelle", "forteresse", "bastion", "pyramide",
            "labyrinthe", "citadelle", "caverne", "glacier", "meteor", "perle",
            "emeraude", "titan", "phoenix", "dragon", "galaxie", "nebuleuse", "cosmos",
            "vitesse", "lumiere", "silence", "secret", "mystere", "sagesse", "courage",
            "destin", "legende", "victoire", "triomphe", "avenir", "memoire",
            "alliance", "tresor", "etincelle", "azur", "ambre", "jade", "granite",
            "marbre", "archipel", "falaise", "colline", "sommet", "cime", "cratere",
            "abysse", "fjord", "savane", "toundra", "steppe", "mangrove", "prairie",
            "clairiere", "source", "torrent", "ruisseau", "geyser", "maree", "embrun",
            "estuaire", "delta", "lagune", "recif", "atoll"
        )

        /**
         * Arabic script has no letter case, so the casing modes leave these words unchanged.
         */
        val ARABIC_WORDS = listOf(
            "نجم", "سماء", "جبل", "بحر", "شمس", "قمر", "حصن", "سيف", "نهر", "واحة",
            "صقر", "غابة", "طريق", "سلام", "نور", "أمل", "درع", "ذهب", "فضة", "رمل",
            "سحاب", "مطر", "برق", "رعد", "لؤلؤ", "ياقوت", "زمرد", "عنبر", "مسك", "فارس",
            "بطل", "نسر", "فهد", "نمر", "أسد", "خيل", "سهم", "قوس", "قلعة", "برج",
            "منارة", "جزيرة", "وادي", "شلال", "بستان", "أطلس", "كوكب", "مجرة", "فضاء",
            "فجر", "نسيم", "زهر", "ورد", "ياسمين", "نخل", "زيتون", "عسل", "مرجان",
            "شراع", "سفينة", "مركب", "مرفأ", "شاطئ", "كهف", "صخر", "قمة", "هضبة",
            "صحراء", "ينبوع", "حجر", "حديد", "نحاس", "فولاذ", "بلور", "خنجر", "رمح",
            "خوذة", "خاتم", "تاج", "قنديل", "مصباح", "شعاع", "وميض", "بريق", "ضياء",
            "حكمة", "عدل", "عزم", "جود", "كرم", "مجد", "فخر", "نصر", "فتح", "يقين",
            "ثبات", "وفاء", "عهد", "راية", "بوصلة"
        )

        /**
         * This getter reads Bip39WordList.words on every access instead of keeping its own copy.
         */
        val BIP39_WORDS: List<String> get() = Bip39WordList.words
    }
}
