package com.dravetro.app.service

/**
 * تمثيل لبنية طلب الإملاء بعد تحليلها: الهدف (حزمة / نطاق ويب) والحقول المستخلصة.
 */
data class ParsedAutofillStructure(
    /** حزمة التطبيق الهدف، أو null. */
    val targetPackage: String?,
    /** نطاق الويب، أو null. */
    val webDomain: String?,
    /** حقل اسم المستخدم المكتشف، أو null. */
    val usernameField: AutofillFieldNode?,
    /** حقل كلمة المرور المكتشف، أو null. */
    val passwordField: AutofillFieldNode?,
    /** كل الحقول المستخلصة. */
    val allFields: List<AutofillFieldNode> = emptyList(),
) {
    /** هل تحتوي البنية على أي حقل اعتماد قابل للإملاء؟ */
    val hasCredentialsFields: Boolean get() = usernameField != null || passwordField != null
}
