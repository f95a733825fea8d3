/*
 * Defines the storage contract for credentials, which move between an active set and a trash
 * before permanent deletion. Reads come in two shapes: live Flow streams that re-emit when data
 * changes, and one-shot suspend lists for the same queries. Mutations that act on a single id
 * report success as a Boolean, while bulk trash removals return how many records were deleted. The
 * default trash retention of 30 days works out to 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms,
 * written with a Long literal so the product does not overflow Int.
 */
package com.dravetro.app.domain.repository

import com.dravetro.app.domain.model.Credential
import com.dravetro.app.domain.model.CredentialCategory

/**
 * Flow and suspend variants of the same query (category filter, favorites, active list, trash
 * list) are declared separately. A screen that must follow changes should collect the Flow
 * variant, since a suspend list is only a snapshot taken at call time.
 */
interface CredentialRepository {
    /** Aktif kayitlari canli akis (Flow) olarak dondurur. */
    fun getAllActiveFlow(): kotlinx.coroutines.flow.Flow<List<Credential>>
    
    /** Çöp kutusindaki kayitlari canli akis olarak verir. */
    fun getAllTrashedFlow(): kotlinx.coroutines.flow.Flow<List<Credential>>

    /** Aktif kayitlarda tek seferlik arama yapar; bos sorgu tum aktif kayitlari dondurur. */
    suspend fun search(query: String): List<Credential>

    /** Arama sonuclarini canli akis (Flow) olarak dondurur. */
    fun searchFlow(query: String): kotlinx.coroutines.flow.Flow<List<Credential>>

    /** Belirtilen kategoriye sahip aktif kayitlari canli akis olarak dondurur. */
    fun filterByCategoryFlow(category: CredentialCategory): kotlinx.coroutines.flow.Flow<List<Credential>>

    /** Favori olarak isaretlenmis aktif kayitlari dondurur. */
    suspend fun filterFavorites(): List<Credential>

    /** Favori kayitlari canli akis olarak dondurur. */
    fun filterFavoritesFlow(): kotlinx.coroutines.flow.Flow<List<Credential>>

    /**
     * The return type is nullable, so callers must handle a missing record before using the
     * result.
     */
    suspend fun getCredential(id: String): Credential?

    suspend fun saveCredential(credential: Credential): String
    
    /**
     * Declared without a return value, so callers get no count of removed records, unlike
     * emptyTrash and the purge methods, which return Int.
     */
    suspend fun deleteAll()

    /** Kaydi çöp kutusuna tasir. */
    suspend fun moveToTrash(id: String): Boolean

    /** Kaydi çöp kutusundan geri getirir. */
    suspend fun restoreFromTrash(id: String): Boolean

    /** Kaydi kalici olarak siler. */
    suspend fun deletePermanently(id: String): Boolean

    /** Favori durumunu toggle eder. */
    suspend fun toggleFavorite(id: String): Boolean

    /** Favori durumunu acik bir degerle ayarlar (true = favori yap, false = favoriden cikar). */
    suspend fun setFavorite(id: String, isFavorite: Boolean): Boolean

    /** Belirtilen kategoriye sahip aktif kayıtları döndürür. */
    suspend fun filterByCategory(category: CredentialCategory): List<Credential>

    /** Tüm aktif kayıtları tek seferlik olarak döndürür. */
    suspend fun getAllActive(): List<Credential>

    /** Çöp kutusundaki kayıtları döndürür. */
    suspend fun getAllTrashed(): List<Credential>

    /**
     * Aynı credential'ın birden fazla kaydında tekrarlı kullanıldığını döndürür.
     *
     * @return Tekrar kullanılan kayıtların listesi.
     */
    suspend fun getReusedCredentials(): List<Credential>

    /**
     * Güvenlik denetimi için aktif kayitlarin tekrar kullanimini saptamaya yönelik
     * hash listesi döndürür.
     */
    suspend fun getDuplicateAuditHashes(): List<String>

    /** Çöp kutusundaki tüm kayıtları kalıcı olarak siler. */
    suspend fun emptyTrash(): Int

    /**
     * Çöp kutusundan cutoffTimestamp'den eski kayıtları kalıcı olarak siler.
     * @param cutoffTimestamp Bu zamandan önceki tüm çöp kaydı kalici olarak silinir.
     * @return silinen kayıt sayısı
     */
    suspend fun purgeTrashOlderThan(cutoffTimestamp: Long): Int

    /**
     * Çöp kutusundan belirtilen retention (varsayilan 30 gun) kadar eski
     * kayitlari kalici olarak siler.
     *
     * @param retentionMillis Saklama suresi, ms cinsinden (varsayilan: 30 gun).
     * @return silinen kayit sayisi
     */
    suspend fun purgeExpiredTrash(retentionMillis: Long = 30L * 24 * 60 * 60 * 1000): Int
}
