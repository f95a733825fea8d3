package com.dravetro.app.feature.audit

/**
 * Zafiyet siddet seviyeleri.
 */
enum class AuditSeverity {
    /** Hemen mudahale gerektiren kritik guvenlik aciği */
    CRITICAL,
    /** Oncelikli olarak duzeltilmesi gereken yuksek risk */
    HIGH,
    /** Izlenmesi gereken orta seviye risk */
    MEDIUM,
    /** Bilgilendirme amacli bulgu */
    INFO
}
