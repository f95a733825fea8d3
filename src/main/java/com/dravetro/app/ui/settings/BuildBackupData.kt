/*
 * Hands the items, license info and password characters to exportVaultWithLicense and returns its
 * bytes unchanged.
 */
package com.dravetro.app.ui.settings

import com.dravetro.app.core.backup.BackupEngine
import com.dravetro.app.core.backup.LicenseBackupInfo
import com.dravetro.app.core.backup.VaultBackupItem

/**
 * Builds the backup blob with license metadata from [licenseInfo].
 */
internal suspend fun buildBackupData(
    backupEngine: BackupEngine,
    backupItems: List<VaultBackupItem>,
    licenseInfo: LicenseBackupInfo,
    passwordChars: CharArray,
): ByteArray {
    // The password stays a CharArray rather than a String, so a caller can overwrite it after the
    // call.
    return backupEngine.exportVaultWithLicense(
        backupItems,
        licenseInfo,
        passwordChars,
    )
}
