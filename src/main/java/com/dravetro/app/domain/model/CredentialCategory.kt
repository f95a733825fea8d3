/*
 * Vault categories; key is the value stored in the categoryId column and used by the vault's
 * category filter. fromKey matches case-insensitively and falls back to LOGINS.
 */
package com.dravetro.app.domain.model

enum class CredentialCategory(val key: String) {
    LOGINS("LOGINS"),
    CARDS("CARDS"),
    NOTES("NOTES"),
    APPS("APPS");

    companion object {
        fun fromKey(key: String?): CredentialCategory =
            entries.firstOrNull { it.key.equals(key, ignoreCase = true) } ?: LOGINS
    }
}
