/*
 * Holds one row of the credentials table as Room maps it. Each secret is a ciphertext byte array
 * paired with its own IV field, and the notes and TOTP pairs may be null. The four indices back
 * the DAO's filters on categoryId, isTrash and isFavorite with updatedAt ordering, and the
 * deletedAt cutoff. equals and hashCode are written by hand so the byte arrays compare by content
 * rather than by array identity.
 */
package com.dravetro.app.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Room entity representing a stored credential (password/secret).
 *
 * Sensitive fields (password, notes, TOTP secret) are stored as encrypted blobs.
 * The database itself uses SQLCipher for at-rest encryption.
 */
@Entity(
    tableName = "credentials",
    indices = [
        Index(value = ["categoryId"]),
        Index(value = ["isTrash", "updatedAt"]),
        Index(value = ["isFavorite", "updatedAt"]),
        Index(value = ["deletedAt"])
    ]
)
/**
 * Defaults are evaluated each time an instance is built. An instance built without an id gets a
 * fresh random UUID, and createdAt, updatedAt and passwordUpdatedAt take the current time, so two
 * separately built entities get different keys.
 */
data class CredentialEntity(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),

    // --- Identity ---
    val title: String,
    val username: String = "",

    // --- Encrypted secrets ---
    val encryptedPassword: ByteArray,
    val passwordIv: ByteArray,

    // --- Optional URL / site association ---
    val url: String? = null,

    // --- Optional encrypted notes ---
    val encryptedNotes: ByteArray? = null,
    val notesIv: ByteArray? = null,

    // --- TOTP (stored encrypted) ---
    val encryptedTotpSecret: ByteArray? = null,
    val totpSecretIv: ByteArray? = null,

    // --- Categorization ---
    val categoryId: String = "LOGINS",

    // --- Flags ---
    val isFavorite: Boolean = false,
    val isTrash: Boolean = false,

    // --- Timestamps (epoch millis) ---
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),

    // --- Custom fields (JSON blob) ---
    val customFieldsJson: String? = null,

    // --- Audit ---
    val auditHash: String? = null,

    // --- Trash ---
    val deletedAt: Long? = null,

    // --- Password age (epoch millis) ---
    val passwordUpdatedAt: Long = System.currentTimeMillis()
) {
    // ByteArray fields are compared by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CredentialEntity) return false
        // Fields are checked in declaration order, and the first difference returns false.
        if (id != other.id) return false
        if (title != other.title) return false
        if (username != other.username) return false
        if (!encryptedPassword.contentEquals(other.encryptedPassword)) return false
        if (!passwordIv.contentEquals(other.passwordIv)) return false
        if (url != other.url) return false
        // The nullable contentEquals treats two null arrays as equal, and a null array against a
        // non-null one as unequal.
        if (!encryptedNotes.contentEquals(other.encryptedNotes)) return false
        if (!notesIv.contentEquals(other.notesIv)) return false
        if (!encryptedTotpSecret.contentEquals(other.encryptedTotpSecret)) return false
        if (!totpSecretIv.contentEquals(other.totpSecretIv)) return false
        if (categoryId != other.categoryId) return false
        if (isFavorite != other.isFavorite) return false
        if (isTrash != other.isTrash) return false
        if (createdAt != other.createdAt) return false
        if (updatedAt != other.updatedAt) return false
        if (customFieldsJson != other.customFieldsJson) return false
        if (auditHash != other.auditHash) return false
        if (deletedAt != other.deletedAt) return false
        // Every constructor property takes part, so two rows that differ only in updatedAt are not
        // equal.
        return passwordUpdatedAt == other.passwordUpdatedAt
    }

    override fun hashCode(): Int {
        // Mixes in each field with the multiply-by-31 step, over the same fields that equals
        // compares, so equal entities always get equal hashes.
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + username.hashCode()
        result = 31 * result + encryptedPassword.contentHashCode()
        result = 31 * result + passwordIv.contentHashCode()
        result = 31 * result + (url?.hashCode() ?: 0)
        // contentHashCode returns 0 for a null array, matching the 0 used for null Strings and
        // Longs, so an absent array adds nothing beyond the multiply.
        result = 31 * result + encryptedNotes.contentHashCode()
        result = 31 * result + notesIv.contentHashCode()
        result = 31 * result + encryptedTotpSecret.contentHashCode()
        result = 31 * result + totpSecretIv.contentHashCode()
        result = 31 * result + categoryId.hashCode()
        result = 31 * result + isFavorite.hashCode()
        result = 31 * result + isTrash.hashCode()
        result = 31 * result + createdAt.hashCode()
        result = 31 * result + updatedAt.hashCode()
        result = 31 * result + (customFieldsJson?.hashCode() ?: 0)
        result = 31 * result + (auditHash?.hashCode() ?: 0)
        result = 31 * result + (deletedAt?.hashCode() ?: 0)
        result = 31 * result + passwordUpdatedAt.hashCode()
        return result
    }
}
