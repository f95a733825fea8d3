/*
 * Declares the Room queries that callers use to save, list, search, trash, purge and audit rows of
 * the credentials table. Most reads skip rows with isTrash set and put the newest updatedAt first.
 * The suspend variants return one snapshot, while the Flow variants emit again whenever Room sees
 * the table change. moveToTrash and restoreFromTrash only change isTrash and deletedAt, and rows
 * leave the table only through the DELETE queries.
 */
package com.dravetro.app.core.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Data Access Object for principal credentials.
 */
@Dao
interface CredentialDao {

    // === Favorites ===

    @Query("SELECT * FROM credentials WHERE isFavorite = 1 AND isTrash = 0 ORDER BY updatedAt DESC")
    suspend fun getFavorites(): List<CredentialEntity>

    // === Insert ===

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(credential: CredentialEntity): Long

    /**
     * With REPLACE, a row whose id is already stored overwrites the stored one, so importing the
     * same list twice leaves one row per id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(credentials: List<CredentialEntity>)

    // === Read ===

    @Query("SELECT * FROM credentials WHERE id = :id")
    suspend fun getById(id: String): CredentialEntity?

    @Query("SELECT * FROM credentials WHERE categoryId = :categoryId AND isTrash = 0 ORDER BY updatedAt DESC")
    suspend fun getByCategory(categoryId: String): List<CredentialEntity>

    /**
     * Unlike the other list reads, this one has no isTrash filter, so trashed rows come back mixed
     * in with active ones.
     */
    @Query("SELECT * FROM credentials ORDER BY updatedAt DESC")
    suspend fun getAll(): List<CredentialEntity>

    // Flow-based reads (for reactive UI)
    @Query("SELECT * FROM credentials WHERE isFavorite = 1 AND isTrash = 0 ORDER BY updatedAt DESC")
    fun getFavoritesFlow(): Flow<List<CredentialEntity>>

    @Query("SELECT * FROM credentials WHERE categoryId = :categoryId AND isTrash = 0 ORDER BY updatedAt DESC")
    fun getByCategoryFlow(categoryId: String): Flow<List<CredentialEntity>>

    @Query("SELECT * FROM credentials WHERE isTrash = 0 ORDER BY updatedAt DESC")
    fun getAllFlow(): Flow<List<CredentialEntity>>

    /**
     * Counts only active rows, so the emitted value drops from 5 to 4 after moveToTrash on one of
     * them.
     */
    @Query("SELECT COUNT(*) FROM credentials WHERE isTrash = 0")
    fun getActiveCountFlow(): Flow<Int>

    // === Trash ===

    @Query("SELECT * FROM credentials WHERE isTrash = 1 ORDER BY updatedAt DESC")
    suspend fun getTrashCredentials(): List<CredentialEntity>

    @Query("SELECT * FROM credentials WHERE isTrash = 1 ORDER BY updatedAt DESC")
    fun getTrashCredentialsFlow(): Flow<List<CredentialEntity>>

    @Query("SELECT COUNT(*) FROM credentials WHERE isTrash = 1")
    fun getTrashCountFlow(): Flow<Int>

    /**
     * Returns the number of rows changed, which is 0 when no row has that id. The deletedAt
     * written here is the value that purgeTrashOlderThan later compares against.
     */
    @Query("UPDATE credentials SET isTrash = 1, deletedAt = :deletedAt, updatedAt = :updatedAt WHERE id = :id")
    suspend fun moveToTrash(id: String, deletedAt: Long = System.currentTimeMillis(), updatedAt: Long = System.currentTimeMillis()): Int

    /**
     * Setting deletedAt to NULL puts the row out of reach of purgeTrashOlderThan, since a
     * comparison with NULL never matches.
     */
    @Query("UPDATE credentials SET isTrash = 0, deletedAt = NULL, updatedAt = :updatedAt WHERE id = :id")
    suspend fun restoreFromTrash(id: String, updatedAt: Long = System.currentTimeMillis()): Int

    @Query("DELETE FROM credentials WHERE id = :id")
    suspend fun deleteById(id: String): Int

    @Query("DELETE FROM credentials WHERE isTrash = 1")
    suspend fun emptyTrash(): Int

    /**
     * The comparison is strictly less-than. With cutoffTimestamp set to now minus 30 days in
     * millis, a row trashed 31 days ago is deleted and one trashed 29 days ago stays. Trashed rows
     * whose deletedAt is NULL are never matched.
     */
    @Query("DELETE FROM credentials WHERE isTrash = 1 AND deletedAt < :cutoffTimestamp")
    suspend fun purgeTrashOlderThan(cutoffTimestamp: Long): Int

    // === Search ===

    @Query("SELECT * FROM credentials WHERE isTrash = 0 AND (title LIKE '%' || :query || '%' OR username LIKE '%' || :query || '%' OR url LIKE '%' || :query || '%') ORDER BY updatedAt DESC")
    suspend fun searchActiveCredentials(query: String): List<CredentialEntity>

    /**
     * The query is wrapped in % on both sides, so 'mail' matches a title of 'Gmail'. An empty
     * query matches every active row, because title is never null.
     */
    @Query("SELECT * FROM credentials WHERE isTrash = 0 AND (title LIKE '%' || :query || '%' OR username LIKE '%' || :query || '%' OR url LIKE '%' || :query || '%') ORDER BY updatedAt DESC")
    fun searchActiveCredentialsFlow(query: String): Flow<List<CredentialEntity>>

    @Query("SELECT * FROM credentials WHERE isTrash = 0 ORDER BY updatedAt DESC")
    suspend fun getActiveCredentials(): List<CredentialEntity>

    @Query("SELECT * FROM credentials WHERE isTrash = 0 ORDER BY updatedAt DESC")
    fun getActiveCredentialsFlow(): Flow<List<CredentialEntity>>

    // === Favorites ===

    @Query("UPDATE credentials SET isFavorite = :isFavorite, updatedAt = :updatedAt WHERE id = :id")
    suspend fun setFavorite(id: String, isFavorite: Boolean, updatedAt: Long = System.currentTimeMillis()): Int

    // === Audit ===

    @Query("SELECT * FROM credentials WHERE auditHash = :hash AND isTrash = 0")
    suspend fun getByAuditHash(hash: String): List<CredentialEntity>

    @Query("SELECT * FROM credentials WHERE auditHash = :hash")
    suspend fun getByAllAuditHash(hash: String): List<CredentialEntity>

    /**
     * Get all credentials that share the same auditHash (for reuse detection).
     * Returns only active credentials.
     */
    @Query("SELECT * FROM credentials WHERE isTrash = 0 AND auditHash IN (SELECT auditHash FROM credentials WHERE isTrash = 0 AND auditHash IS NOT NULL GROUP BY auditHash HAVING COUNT(*) > 1)")
    suspend fun getAllReusedCredentials(): List<CredentialEntity>

    /**
     * Returns each auditHash shared by two or more active rows. A hash held by one active row and
     * one trashed row is not included.
     */
    @Query("SELECT DISTINCT auditHash FROM credentials WHERE isTrash = 0 AND auditHash IS NOT NULL GROUP BY auditHash HAVING COUNT(*) > 1")
    suspend fun getDuplicateAuditHashes(): List<String>

    // === Update / Delete ===

    @Update
    suspend fun update(credential: CredentialEntity)

    @Delete
    suspend fun delete(credential: CredentialEntity)

    /**
     * Removes trashed and active rows alike and returns how many were removed.
     */
    @Query("DELETE FROM credentials")
    suspend fun deleteAll(): Int
}
