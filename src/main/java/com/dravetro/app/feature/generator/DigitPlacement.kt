/*
 * Lists where, if anywhere, a random digit goes in a generated passphrase.
 */
package com.dravetro.app.feature.generator

/** خيار إدراج رقم ضمن عبارة المرور لرفع تعقيدها عمداً. */
enum class DigitPlacement {
    NONE,          // بدون أرقام
    END,           // رقم عشوائي مُلحق في نهاية العبارة
    RANDOM_WORD    // رقم عشوائي مكان إحدى الكلمات (تشويش إضافي)
}
