/*
 * Carries license key, tier, and install, activation and expiry millisecond times, all with
 * defaults.
 */
package com.dravetro.app.core.backup

data class LicenseBackupInfo(
    val licenseKey: String? = null,
    val licenseTier: String? = null,
    val firstInstallTimestampMs: Long = 0L,
    val activatedTimestampMs: Long = 0L,
    val expirationTimestampMs: Long = 0L,
    val isPerpetual: Boolean = false
)
