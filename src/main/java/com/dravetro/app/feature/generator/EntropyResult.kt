package com.dravetro.app.feature.generator

/**
 * نتيجة تقييم كاملة لإنتروبيا كلمة مرور أو عبارة مرور، جاهزة للعرض
 * في بطاقة التقييم بمولّد كلمات المرور.
 */
data class EntropyResult(
    val poolEntropy: Double,       // إنتروبيا المجموعة النظرية (الحد الأقصى الممكن)
    val shannonEntropy: Double,    // إنتروبيا شانون الفعلية لكلمة المرور الحالية
    val effectiveEntropy: Double,  // الإنتروبيا المعتمدة = الأصغر بين النظرية والفعلية
    val tier: EntropyTier
)
