/*
 * Estimates password strength in bits and grades the result. Pool entropy assumes each character
 * is drawn uniformly from a character set. Shannon entropy measures how evenly characters repeat
 * in the actual string. calculateEffectiveEntropy takes the smaller of the two, and evaluate
 * bundles all three with a tier from classify. Passphrase entropy is computed separately from word
 * count and dictionary size, and the object has no mutable state.
 */
package com.dravetro.app.feature.generator

import kotlin.math.ln

/**
 * حاسبة الإنتروبيا (Shannon Entropy).
 *
 *  - [calculateEffectiveEntropy]: يقارن إنتروبيا المجموعة النظرية مع إنتروبيا شانون الحقيقية
 *    ويُرجع الأصغر — يكشف كلمات مرور عالية الإنتروبيا نظرياً لكنها عشوائية ضعيفة فعلاً.
 *  - [calculatePassphraseEntropy]: تقدير خاص بعبارات المرور أخذاً بالاعتبار حجم القائمة
 *    ومصدر الفواصل ووجود أرقام مُحقَنة.
 *  - [classify]/[evaluate]: تصنيف واضح (ضعيفة / مقبولة / جيدة / ممتازة) جاهز للعرض في الواجهة.
 */
object EntropyCalculator {

    /**
     * Characters counted as symbols; any other character that is not an ASCII letter or digit
     * falls into the 256-wide other pool.
     */
    private val SYMBOLS_SET: Set<Char> = "!@#\$%^&*()_+-=[]{}|;:,.<>?/~".toSet()

    private const val LOG2 = 0.6931471805599453 // ln(2)

    /** إنتروبيا نظرية لكلمة مرور مولّدة عشوائياً من مجموعة محددة. */
    fun calculatePoolEntropy(length: Int, poolSize: Int): Double {
        // Pool entropy is length × log2(poolSize), and a pool of 0 or 1 carries no uncertainty.
        // For example, 16 characters from a pool of 91 give 16 × 6.508 ≈ 104.1 bits.
        if (length <= 0 || poolSize <= 1) return 0.0
        return length * (ln(poolSize.toDouble()) / LOG2)
    }

    /** إنتروبيا شانون الفعلية لكلمة المرور المحددة. */
    fun calculateShannonEntropy(password: String): Double {
        if (password.isEmpty()) return 0.0

        // The result is bits per character, not for the whole string: each distinct character with
        // probability p adds −p·log2 p. For example, "aabb" has two characters at p = 0.5 each,
        // giving 1 bit per character.
        val frequencyMap = password.groupingBy { it }.eachCount()
        val length = password.length.toDouble()

        var entropy = 0.0
        for ((_, count) in frequencyMap) {
            val probability = count / length
            entropy -= probability * (ln(probability) / LOG2)
        }
        return entropy
    }

    /**
     * الإنتروبيا الفعلية المعتمدة للعرض: أصغر من (إنتروبيا المجموعة النظرية، إنتروبيا شانون × الطول).
     * هذا الحد الأعلى من شانون لأي كلمة مرور بطول n هو n×H — مُفيد لاكتشاف التكرار المفرط حتى لو
     * كان التنوع اللغوي مرتفعاً.
     */
    fun calculateEffectiveEntropy(password: String): Double {
        if (password.isEmpty()) return 0.0

        var estimatedPoolSize = 0
        var hasUpper = false
        var hasLower = false
        var hasDigit = false
        var hasSymbol = false
        var hasOther = false

        // The branches are checked in order, so each character sets exactly one class flag.
        for (char in password) {
            when {
                char in 'A'..'Z' -> hasUpper = true
                char in 'a'..'z' -> hasLower = true
                char in '0'..'9' -> hasDigit = true
                char in SYMBOLS_SET -> hasSymbol = true
                else -> hasOther = true
            }
        }

        if (hasUpper) estimatedPoolSize += 26
        if (hasLower) estimatedPoolSize += 26
        if (hasDigit) estimatedPoolSize += 10
        if (hasSymbol) estimatedPoolSize += 29
        // Any character outside the four ASCII classes, such as an accented or Arabic letter, adds
        // 256 to the pool.
        if (hasOther || estimatedPoolSize == 0) estimatedPoolSize += 256

        val theoreticalEntropy = calculatePoolEntropy(password.length, estimatedPoolSize)
        // Multiplying the per-character Shannon value by the length gives bits for the whole
        // string. For example, "aabb" has a pool of 26, giving 4 × 4.70 ≈ 18.8 theoretical bits
        // against 4 × 1 = 4 Shannon bits, so 4 is returned.
        val shannonEntropy = calculateShannonEntropy(password) * password.length

        return minOf(theoreticalEntropy, shannonEntropy)
    }

    /**
     * تقدير إنتروبيا عبارة مرور مكوّنة من كلمات عشوائية.
     * - [wordCount]: عدد الكلمات
     * - [dictionarySize]: حجم قاموس اختيار الكلمات
     * - [hasRandomSeparator]/[separatorChoices]: إن اختير الفاصل عشوائياً وعدد الفواصل الممكنة
     * - [hasDigit]: هل تُحقن رقم عشوائي بين/ضمن الكلمات
     */
    fun calculatePassphraseEntropy(
        wordCount: Int,
        dictionarySize: Int = 2048,
        hasRandomSeparator: Boolean = false,
        separatorChoices: Int = 4,
        hasDigit: Boolean = false
    ): Double {
        if (wordCount <= 0 || dictionarySize <= 1) return 0.0

        // The separator and the digit each add bits once, not once per word. For example, 6 words
        // from 2048 give 66 bits, a random separator among 4 adds 2, and a digit adds log2 10 ≈
        // 3.32, for about 71.3 bits in total.
        var entropy = wordCount * (ln(dictionarySize.toDouble()) / LOG2)
        if (hasRandomSeparator && separatorChoices > 1) {
            entropy += ln(separatorChoices.toDouble()) / LOG2
        }
        if (hasDigit) entropy += ln(10.0) / LOG2
        return entropy
    }

    /** يصنّف رقماً واحداً (بالبت) في أحد مستويات الجودة. */
    fun classify(effectiveEntropy: Double): EntropyTier = when {
        // Each upper bound is exclusive, so exactly 50.0 is FAIR and exactly 90.0 is EXCELLENT. A
        // value of 71.3 lands in GOOD.
        effectiveEntropy < 50.0 -> EntropyTier.WEAK
        effectiveEntropy < 70.0 -> EntropyTier.FAIR
        effectiveEntropy < 90.0 -> EntropyTier.GOOD
        else -> EntropyTier.EXCELLENT
    }

    /** يُرجع كل بيانات التقييم الجاهزة للعرض. */
    fun evaluate(password: String): EntropyResult {
        // An empty password gives 0 for all three values and therefore the WEAK tier.
        val effective = calculateEffectiveEntropy(password)
        val shannon = calculateShannonEntropy(password)
        // تقدير نظري للمجموعة الأكبر (91 رمزاً) لإظهار "أقصى ما يمكن تحقيقه" للعرض في الواجهة.
        val theoretical = calculatePoolEntropy(password.length, 26 + 26 + 10 + 29)
        return EntropyResult(
            poolEntropy = theoretical,
            shannonEntropy = shannon,
            effectiveEntropy = effective,
            tier = classify(effective)
        )
    }
}
