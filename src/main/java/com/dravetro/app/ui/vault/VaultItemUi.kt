package com.dravetro.app.ui.vault

import java.util.UUID

/**
 * Modèle UI d’un item du coffre.
 */
data class VaultItemUi(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val username: String,
    /** Valeur masquée par défaut. */
    val passwordPlaintext: String = "••••••••",
    val url: String = "",
    val notes: String = "",
    val category: String = "LOGINS",
    val isFavorite: Boolean = false,
    val hasTotp: Boolean = false,
    val totpSecret: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
)
