package com.dravetro.app.core.backup

/**
 * A single credential entry in a vault backup, holding its password in plaintext.
 */
data class VaultBackupItem(
    val id: String,
    val title: String,
    val username: String,
    val passwordPlaintext: String,
    val url: String? = null,
    val notes: String? = null,
    val totpSecret: String? = null,
    val categoryId: String = "LOGINS",
    val isFavorite: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
