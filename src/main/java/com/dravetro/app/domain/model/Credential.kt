/*
 * A decrypted vault record as the screens, the autofill service and the repository exchange it.
 * An empty id marks a record that has not been stored yet; the repository gives it a UUID.
 */
package com.dravetro.app.domain.model

data class Credential(
    val id: String = "",
    val title: String,
    val username: String = "",
    val passwordPlaintext: String = "",
    val url: String? = null,
    val notesPlaintext: String? = null,
    val totpSecretPlaintext: String? = null,
    val category: CredentialCategory = CredentialCategory.LOGINS,
    val isFavorite: Boolean = false,
    val isTrash: Boolean = false,
    val deletedAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val passwordUpdatedAt: Long = 0L,
    val customFields: List<CustomField> = emptyList()
)
