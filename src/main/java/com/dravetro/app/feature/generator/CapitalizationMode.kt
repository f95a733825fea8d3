/*
 * Lists the three letter-case styles available for the words of a generated passphrase.
 */
package com.dravetro.app.feature.generator

/** كيفية معالجة الحروف الكبيرة لمقاطع الكلمات المكوّنة لعبارة المرور. */
enum class CapitalizationMode {
    LOWERCASE,    // الكلمات كلها بأحرف صغيرة: correct-horse
    TITLE_CASE,   // الحرف الأول من كل كلمة بأحرف كبيرة: Correct-Horse
    UPPERCASE     // الكلمات كلها بأحرف كبيرة: CORRECT-HORSE
}
