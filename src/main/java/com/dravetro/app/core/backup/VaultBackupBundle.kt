/*
 * Groups backup items with license data, which may be null.
 */
package com.dravetro.app.core.backup

data class VaultBackupBundle(
    val items: List<VaultBackupItem>,
    val license: LicenseBackupInfo? = null
)
