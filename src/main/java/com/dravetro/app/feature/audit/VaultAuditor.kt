/*
 * Audits a list of stored credentials and returns findings plus a 0 to 100 score. audit makes two
 * passes over the list. The first pass hashes each non-empty password with SHA-256 and groups
 * credential ids by digest. The second pass emits findings for empty, weak, reused, stale and
 * missing-2FA entries. Both maps are local to one call, so the auditor holds no state between
 * calls besides its generator, and calculateScore turns the findings' severities into the score.
 */
package com.dravetro.app.feature.audit

import com.dravetro.app.core.crypto.CryptoMemory
import com.dravetro.app.feature.generator.PasswordGenerator
import java.security.MessageDigest
import java.util.Locale

/**
 * يجري تحليلاً جماعياً لمجموعة من الحسابات ويُنتج [AuditReport].
 *
 * يستخدم [PasswordGenerator.calculateEntropy] لقياس قوة كلمات المرور.
 */
class VaultAuditor(
    private val generator: PasswordGenerator = PasswordGenerator()
) {

    /**
     * Both thresholds are strict: an entropy of exactly 40.0 bits is not weak, and an age of
     * exactly 90 days is not old.
     */
    companion object {
        // يُعتبر كلمة المرور "ضعيفة" إذا قلّت إنتروبيتها التقديرية عن هذا الحد (بالبت).
        const val WEAK_ENTROPY_THRESHOLD_BITS = 40.0

        // يُعتبر كلمة المرور "قديمة" إذا لم تُحدَّث منذ أكثر من 90 يوماً.
        const val OLD_PASSWORD_THRESHOLD_DAYS = 90L
        const val MILLIS_IN_A_DAY = 86_400_000L
        /**
         * 90 × 86,400,000 = 7,776,000,000 ms, which is beyond Int range, so every constant here is
         * a Long.
         */
        const val OLD_PASSWORD_THRESHOLD_MILLIS = OLD_PASSWORD_THRESHOLD_DAYS * MILLIS_IN_A_DAY
    }

    /**
     * currentTimeMillis defaults to the system clock and is the single reference point for every
     * age check in one run. An empty list returns at once with a score of 100 and no findings.
     */
    fun audit(credentials: List<AuditableCredential>, currentTimeMillis: Long = System.currentTimeMillis()): AuditReport {
        if (credentials.isEmpty()) return AuditReport(findings = emptyList(), score = 100, totalScannedItems = 0)

        val findings = mutableListOf<AuditFinding>()
        val hashesById = mutableMapOf<String, String>()
        val idsByHash = mutableMapOf<String, MutableList<String>>()

        // المرحلة 1: حساب "بصمة" sha256 لكل كلمة مرور غير فارغة وتجميع المعرّفات حسب البصمة لاكتشاف التكرار.
        for (credential in credentials) {
            val secret = credential.passwordPlaintext
            if (secret.isNotEmpty()) {
                // Passwords are compared only through their digests, and identical strings always
                // give identical 64-character hex digests.
                val digest = sha256Hex(secret)
                hashesById[credential.id] = digest
                // Each id is appended under its digest, so a group with more than one id means the
                // same password appears on several entries.
                idsByHash.getOrPut(digest) { mutableListOf() }.add(credential.id)
            }
        }

        // This second pass must come after the first, so that every digest group is complete
        // before any credential reads its size.
        for (credential in credentials) {
            val secret = credential.passwordPlaintext

            // An empty password gets only the CRITICAL NO_PASSWORD finding and skips the weak,
            // reused and old checks, but the 2FA check below still runs for it.
            if (secret.isEmpty()) {
                findings += AuditFinding(
                    credentialId = credential.id,
                    credentialTitle = credential.title,
                    type = AuditFindingType.NO_PASSWORD,
                    severity = AuditSeverity.CRITICAL,
                    message = "Aucun mot de passe n'est renseigné pour cette entrée."
                )
            } else {
                val entropy = generator.calculateEntropy(secret)
                // Locale.US keeps a dot as the decimal separator in the message, for example 32.5,
                // whatever the device locale is.
                if (entropy < WEAK_ENTROPY_THRESHOLD_BITS) {
                    findings += AuditFinding(
                        credentialId = credential.id,
                        credentialTitle = credential.title,
                        type = AuditFindingType.WEAK_PASSWORD,
                        severity = AuditSeverity.HIGH,
                        message = "Mot de passe faible (entropie estimée à ${"%.1f".format(Locale.US, entropy)} bits, seuil minimum : 40 bits)."
                    )
                }

                val secretHashKey = hashesById[credential.id]
                val group = secretHashKey?.let { idsByHash[it] }
                // Every member of a reused group gets its own HIGH finding, so two entries sharing
                // one password give two findings and 30 points of penalty together.
                if (group != null && group.size > 1) {
                    findings += AuditFinding(
                        credentialId = credential.id,
                        credentialTitle = credential.title,
                        type = AuditFindingType.REUSED_PASSWORD,
                        severity = AuditSeverity.HIGH,
                        message = "Ce mot de passe est réutilisé sur ${group.size} entrées différentes du coffre."
                    )
                }

                // A passwordUpdatedAt later than the clock gives a negative difference, which is
                // clamped to 0 and never flagged. For example, an age of 100.5 days exceeds the
                // limit, and the integer division below floors it to 100 days.
                val ageMillis = (currentTimeMillis - credential.passwordUpdatedAt).coerceAtLeast(0L)
                if (ageMillis > OLD_PASSWORD_THRESHOLD_MILLIS) {
                    val ageDays = ageMillis / MILLIS_IN_A_DAY
                    findings += AuditFinding(
                        credentialId = credential.id,
                        credentialTitle = credential.title,
                        type = AuditFindingType.OLD_PASSWORD,
                        severity = AuditSeverity.MEDIUM,
                        message = "Mot de passe non modifié depuis $ageDays jours (seuil : $OLD_PASSWORD_THRESHOLD_DAYS jours)."
                    )
                }
            }

            // This check runs for every credential, including entries with no password.
            if (!credential.hasTotpSecret) {
                findings += AuditFinding(
                    credentialId = credential.id,
                    credentialTitle = credential.title,
                    type = AuditFindingType.MISSING_2FA,
                    severity = AuditSeverity.INFO,
                    message = "Aucune double authentification (TOTP / 2FA) n'est configurée."
                )
            }
        }

        val score = calculateScore(findings, credentials.size)
        return AuditReport(
            findings = findings,
            score = score,
            totalScannedItems = credentials.size
        )
    }

    /**
     * Each finding subtracts a fixed amount by severity, and the result is clamped to 0..100. The
     * credential count matters only for the zero check. For example, one CRITICAL and one INFO
     * give 100 − 25 − 5 = 70, while seven HIGH findings give −5, which is clamped to 0.
     */
    private fun calculateScore(findings: List<AuditFinding>, totalCredentials: Int): Int {
        if (totalCredentials == 0) return 100
        if (findings.isEmpty()) return 100

        var penalty = 0
        for (finding in findings) {
            penalty += when (finding.severity) {
                AuditSeverity.CRITICAL -> 25
                AuditSeverity.HIGH -> 15
                AuditSeverity.MEDIUM -> 10
                AuditSeverity.INFO -> 5
            }
        }
        return (100 - penalty).coerceIn(0, 100)
    }

    /**
     * Returns the lowercase hex of the SHA-256 of the UTF-8 bytes, two digits per byte. The byte
     * array is passed to CryptoMemory.wipe in finally, so this happens even if hashing throws.
     */
    private fun sha256Hex(plaintext: String): String {
        val bytes = plaintext.toByteArray(Charsets.UTF_8)
        try {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            return digest.joinToString(separator = "") { "%02x".format(it) }
        } finally {
            CryptoMemory.wipe(bytes)
        }
    }
}
