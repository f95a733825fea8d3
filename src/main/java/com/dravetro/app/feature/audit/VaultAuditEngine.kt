/*
 * Checks a vault's non-trashed items for weak, stale, TOTP-less and reused passwords, then folds
 * the counts into a 0–100 health score. audit walks each active item once, filling three lists and
 * grouping items by an HMAC-SHA256 hex digest, taken from auditHash or from computeAuditHash.
 * Stored auditHash values must come from the same key passed to audit, or equal passwords fall
 * into different groups. The current time is a parameter, so a run can be repeated with the same
 * result.
 */
package com.dravetro.app.feature.audit

import com.dravetro.app.core.crypto.CryptoMemory
import com.dravetro.app.feature.generator.EntropyCalculator
import java.nio.charset.StandardCharsets
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.max
import kotlin.math.roundToInt

class VaultAuditEngine(
    private val defaultAuditKeyBytes: ByteArray = "AUDIT_HMAC_KEY_PLACEHOLDER".toByteArray(StandardCharsets.UTF_8)
) {

    companion object {
        /**
         * A password is weak below this effective entropy or below WEAK_LENGTH_THRESHOLD
         * characters.
         */
        const val WEAK_ENTROPY_THRESHOLD = 50.0
        const val WEAK_LENGTH_THRESHOLD = 12
        const val STALE_THRESHOLD_DAYS = 180L
        const val MILLIS_PER_DAY = 24L * 60L * 60L * 1000L
        /**
         * 180 × 86,400,000 ms gives 15,552,000,000 ms, which fits in a Long.
         */
        const val STALE_THRESHOLD_MILLIS = STALE_THRESHOLD_DAYS * MILLIS_PER_DAY
    }

    /**
     * An empty password returns "" without building a Mac; otherwise the 32-byte digest becomes 64
     * lowercase hex characters.
     */
    fun computeAuditHash(password: String, auditKey: ByteArray = defaultAuditKeyBytes): String {
        if (password.isEmpty()) return ""
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(auditKey, "HmacSHA256"))

        val passwordBytes = password.toByteArray(StandardCharsets.UTF_8)
        try {
            val hashBytes = mac.doFinal(passwordBytes)
            // "%02x" pads each byte to two digits, so 10 becomes "0a" and -1 becomes "ff".
            return hashBytes.joinToString("") { "%02x".format(it) }
        } finally {
            // The finally clears the UTF-8 byte copy even if doFinal throws.
            CryptoMemory.wipe(passwordBytes)
        }
    }

    fun audit(
        items: List<AuditableItem>,
        currentTimeMillis: Long = System.currentTimeMillis(),
        auditKey: ByteArray = defaultAuditKeyBytes
    ): VaultAuditResult {
        // Trashed items are dropped before every check, so they never count toward reuse or the
        // score.
        val activeItems = items.filter { !it.isTrash }
        // With no active items the score is 100, which also avoids dividing by zero below.
        if (activeItems.isEmpty()) {
            return VaultAuditResult(
                weakCredentials = emptyList(),
                reusedCredentials = emptyList(),
                staleCredentials = emptyList(),
                missingTotpCredentials = emptyList(),
                healthScore = 100,
                totalActiveCount = 0,
                timestamp = currentTimeMillis
            )
        }

        val weakCredentials = mutableListOf<AuditableItem>()
        val staleCredentials = mutableListOf<AuditableItem>()
        val missingTotpCredentials = mutableListOf<AuditableItem>()
        
        // Mengelompokkan item berdasarkan hash audit password untuk mendeteksi pemakaian ulang
        val hashToItemsMap = mutableMapOf<String, MutableList<AuditableItem>>()

        for (item in activeItems) {
            val password = item.passwordPlaintext
            
            // 1. Audit Kekuatan Password
            val entropy = EntropyCalculator.calculateEffectiveEntropy(password)
            // Either condition is enough: an 11-character password is weak whatever its entropy.
            if (password.length < WEAK_LENGTH_THRESHOLD || entropy < WEAK_ENTROPY_THRESHOLD) {
                weakCredentials.add(item)
            }

            // 2. Audit Kesehatan Siklus Password (180 Hari)
            val ageMillis = max(0L, currentTimeMillis - item.passwordUpdatedAt)
            // Strictly greater, so a password exactly 180 days old is not yet stale.
            if (ageMillis > STALE_THRESHOLD_MILLIS) {
                staleCredentials.add(item)
            }

            // 3. Audit Keamanan 2FA untuk kategori Logins
            if (item.category.equals("LOGINS", ignoreCase = true) && !item.hasTotp) {
                missingTotpCredentials.add(item)
            }

            // 4. Audit Pemetaan Reuse berbasis hash
            if (password.isNotEmpty()) {
                val hash = item.auditHash ?: computeAuditHash(password, auditKey)
                hashToItemsMap.getOrPut(hash) { mutableListOf() }.add(item)
            }
        }

        // Ekstraksi identifikasi password rangkap (reused) di seluruh brankas
        val reusedCredentials = hashToItemsMap.values
            .filter { it.size >= 2 }
            .flatten()

        // Penghitungan Skor Kesehatan Keseluruhan Brankas (Vault Health Score: 0 - 100)
        val totalActiveCount = activeItems.size.toDouble()
        // Each penalty is the flagged share times a weight, and the weights sum to 100. Example:
        // 10 active, 4 weak, 2 reused, 5 stale, 10 without TOTP gives 14 + 7 + 10 + 10 = 41, so
        // the score is 59.
        val penaltyWeak = (weakCredentials.size / totalActiveCount) * 35.0
        val penaltyReused = (reusedCredentials.size / totalActiveCount) * 35.0
        val penaltyStale = (staleCredentials.size / totalActiveCount) * 20.0
        val penaltyTotp = (missingTotpCredentials.size / totalActiveCount) * 10.0
        
        val rawScore = 100.0 - (penaltyWeak + penaltyReused + penaltyStale + penaltyTotp)
        // roundToInt rounds halves upward, so 58.5 becomes 59.
        val finalScore = max(0, rawScore.roundToInt().coerceIn(0, 100))

        return VaultAuditResult(
            weakCredentials = weakCredentials,
            reusedCredentials = reusedCredentials,
            staleCredentials = staleCredentials,
            missingTotpCredentials = missingTotpCredentials,
            healthScore = finalScore,
            totalActiveCount = activeItems.size,
            timestamp = currentTimeMillis
        )
    }
}
