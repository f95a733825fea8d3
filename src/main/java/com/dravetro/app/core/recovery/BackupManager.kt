package com.dravetro.app.core.recovery

/**
 * Entry point for backup container packing/unpacking.
 * Responsible for binary-level container creation, validation, and decryption workflows.
 */
interface BackupManager {
    /**
     * Exports the full vault backup into a single encrypted binary container.
     * 
     * @param mek The Master Encryption Key.
     * @param vaultJson The JSON string representing the full vault payload.
     * @param password The password the user will need to restore this backup.
     * @return The packed, encrypted backup container file bytes.
     */
    fun exportBackup(mek: ByteArray, vaultJson: String, password: CharArray): ByteArray

    /**
     * Imports a backup from a binary container.
     * 
     * @param backupContainerBytes The full file bytes of the container.
     * @param password The password used to encrypt the backup.
     * @return The decrypted JSON string of the vault.
     */
    fun importBackup(backupContainerBytes: ByteArray, password: CharArray): String

    /**
     * Imports a backup from a binary container using the Recovery Key as decryption key.
     * Replaces the KDF derivation step with a direct 256-bit key.
     * 
     * @param backupContainerBytes The full file bytes of the container.
     * @param recoveryKey The 256-bit Recovery Key.
     * @return The decrypted JSON string of the vault.
     */
    fun importBackupWithRecoveryKey(backupContainerBytes: ByteArray, recoveryKey: ByteArray): String
}
