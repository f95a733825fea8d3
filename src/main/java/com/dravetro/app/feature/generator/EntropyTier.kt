/*
 * Quality grades in ascending order, each carrying English, Arabic and French labels and a #RRGGBB
 * colour string for display.
 */
package com.dravetro.app.feature.generator

/** مستوى جودة كلمة المرور مبني على الإنتروبيا الفعلية. */
enum class EntropyTier(val labelEn: String, val labelAr: String, val labelFr: String, val hexColor: String) {
    WEAK("Weak", "ضعيفة", "Faible", "#D32F2F"),
    FAIR("Fair", "مقبولة", "Moyenne", "#FFA000"),
    GOOD("Good", "جيدة", "Bonne", "#1976D2"),
    EXCELLENT("Excellent", "ممتازة", "Excellente", "#388E3C")
}
