/*
 * Lets vault backups be exported and imported with a mnemonic word list instead of a raw key. Each
 * call derives the key through Bip39Manager, hands it to the matching BackupEngine method, then
 * wipes it.
 */
package com.dravetro.app.core.backup

import com.dravetro.app.core.crypto.Bip39Manager
import com.dravetro.app.core.crypto.CryptoMemory
import com.dravetro.app.core.crypto.InvalidMnemonicException
import java.security.NoSuchAlgorithmException

class RecoveryKeyBackupEngine(
    private val bip39: Bip39Manager,
    private val backupEngine: BackupEngine
) {
    @Throws(InvalidMnemonicException::class, NoSuchAlgorithmException::class)
    fun exportVaultWithRecoveryKey(
        credentials: List<VaultBackupItem>,
        mnemonicWords: List<String>
    ): ByteArray {
        // If the mnemonic is rejected, the exception is thrown before the try, so no key exists to
        // wipe.
        val key = bip39.mnemonicToRecoveryKey(mnemonicWords)
        try {
            return backupEngine.exportVaultWithKey(credentials, key)
        } finally {
            // Runs whether the export returns or throws, so the derived key does not outlive the
            // call.
            CryptoMemory.wipe(key)
        }
    }

    @Throws(InvalidMnemonicException::class, NoSuchAlgorithmException::class)
    fun importVaultWithRecoveryKey(
        fileBytes: ByteArray,
        mnemonicWords: List<String>
    ): List<VaultBackupItem> {
        val key = bip39.mnemonicToRecoveryKey(mnemonicWords)
        try {
            return backupEngine.importVaultWithKey(fileBytes, key)
        } finally {
            CryptoMemory.wipe(key)
        }
    }
}
