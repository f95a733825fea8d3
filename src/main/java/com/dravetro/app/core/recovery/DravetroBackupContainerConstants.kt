/*
 * Fixed values shared by backup container packing and unpacking: field sizes, header length,
 * format identifiers and two sets of Argon2id cost settings.
 */
package com.dravetro.app.core.recovery

/**
 * Shared backup file container utility constants.
 */
object DravetroBackupContainerConstants {
    val MAGIC_BYTES = byteArrayOf(0x4D, 0x49, 0x46, 0x54) // "MIFT"
    const val VERSION_1: Short = 1
    const val KDF_ARGON2ID = 1
    
    // Argon2id Parameters for Production Backups
    const val PROD_ITERATIONS = 3
    const val PROD_MEMORY_KIB = 65536
    const val PROD_PARALLELISM = 4
    
    // Argon2id Parameters for Test Backups
    const val TEST_ITERATIONS = 1
    const val TEST_MEMORY_KIB = 1024
    const val TEST_PARALLELISM = 1
    
    const val SALT_SIZE_BYTES = 32
    const val IV_SIZE_BYTES = 12
    const val TAG_SIZE_BYTES = 16
    const val HEADER_SIZE_BYTES = 70
    /**
     * The smallest valid container has an empty ciphertext, so it is only the 70-byte header plus
     * the 16-byte tag, 86 bytes.
     */
    const val MIN_CONTAINER_SIZE_BYTES = HEADER_SIZE_BYTES + 0 + TAG_SIZE_BYTES // Header || empty ciphertext || Tag
}
