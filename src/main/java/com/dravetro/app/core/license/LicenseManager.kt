/*
 * Decides whether the app runs as Pro, in an active trial or with an expired trial, keeping an
 * install timestamp, a fallback device id and an activation key in one private SharedPreferences
 * file. getDeviceId hashes the Android ID, or a stored random UUID, into a short id.
 * getLicenseStatus checks the stored key first and only then computes trial days from the install
 * time, writing that time on its first call. Keys are Base64 text holding a payload and a hex
 * Ed25519 signature, checked against one embedded public key either bound to the device id
 * (verifyLicenseKey) or not (verifyMasterSignature), and backup export and restore reuse these
 * checks.
 */
package com.dravetro.app.core.license

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.util.Base64
import com.dravetro.app.core.backup.LicenseBackupInfo
import java.security.MessageDigest
import java.util.UUID
import org.bouncycastle.crypto.signers.Ed25519Signer

object LicenseManager {

    private const val PREFS_NAME = "dravetro_license_prefs"
    private const val KEY_INSTALL_TIME = "install_timestamp"
    private const val KEY_FALLBACK_DEVICE_ID = "fallback_device_id"
    private const val KEY_ACTIVATION_KEY = "activation_license_key"

    private const val TRIAL_DURATION_MS = 14L * 24L * 60L * 60L * 1000L // 14 days in ms
    /**
     * Matches TRIAL_DURATION_MS in whole days and caps the reported days remaining.
     */
    const val TRIAL_DURATION_DAYS = 14

    // Ed25519 public key used to verify license signatures
    private const val MASTER_PUBLIC_KEY_HEX = "e70ad389f62318a65661a87b858a1cc8f0f941d16292b3c3167f79df621e43ad"

    enum class LicenseState {
        TRIAL_ACTIVE,
        TRIAL_EXPIRED,
        PRO_ACTIVE
    }

    /**
     * daysRemaining is nonzero only for TRIAL_ACTIVE, activeLicenseKey is set only for PRO_ACTIVE,
     * and isPro is true only with PRO_ACTIVE.
     */
    data class LicenseStatus(
        val state: LicenseState,
        val deviceId: String,
        val daysRemaining: Int,
        val isPro: Boolean,
        val activeLicenseKey: String? = null
    )

    /**
     * Generate a stable, hardware androidId hash to bind licenses
     */
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        /**
         * A null, blank or listed Android ID falls back to a random UUID created and stored on
         * first need, so the id stays the same across later calls until the preferences are
         * cleared.
         */
        val hardwareId = if (androidId != null && androidId.isNotBlank() && androidId != "9774d56d682e549c") {
            androidId
        } else {
            // Fallback to persistent random UUID if androidId is missing or the known shared value
            prefs.getString(KEY_FALLBACK_DEVICE_ID, null) ?: run {
                val newFallback = UUID.randomUUID().toString()
                prefs.edit().putString(KEY_FALLBACK_DEVICE_ID, newFallback).apply()
                newFallback
            }
        }

        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(hardwareId.toByteArray(Charsets.UTF_8))
        /**
         * %02X gives two uppercase digits per byte, 64 characters for the 32-byte digest; only the
         * first eight, from the first four bytes, are kept below.
         */
        val hashHex = hashBytes.joinToString("") { "%02X".format(it) }

        // Format as readable Device ID: MIFT-XXXX-XXXX
        val p1 = hashHex.substring(0, 4)
        val p2 = hashHex.substring(4, 8)
        /**
         * Example: a digest starting with bytes 0x3A 0x07 0xFF 0x10 yields MIFT-3A07-FF10, the
         * exact string verifyLicenseKey compares against, ignoring case.
         */
        return "MIFT-$p1-$p2"
    }

    /**
     * Fetch full current trial and licensing status
     */
    fun getLicenseStatus(context: Context): LicenseStatus {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val deviceId = getDeviceId(context)
        val activeKey = prefs.getString(KEY_ACTIVATION_KEY, null)

        // 1. Verify if active license is valid
        if (!activeKey.isNullOrBlank() && (verifyLicenseKey(deviceId, activeKey) || verifyMasterSignature(activeKey))) {
            // A stored key that passes either check, device-bound or master-signed, wins over any
            // trial state, and no install time is written on this path.
            return LicenseStatus(
                state = LicenseState.PRO_ACTIVE,
                deviceId = deviceId,
                daysRemaining = 0,
                isPro = true,
                activeLicenseKey = activeKey
            )
        }

        // 2. Otherwise, evaluate Trial
        val now = System.currentTimeMillis()
        // Zero means no trial has started yet; the first status call records now as the install
        // time, so the clock starts at that call.
        var installTime = prefs.getLong(KEY_INSTALL_TIME, 0L)
        if (installTime == 0L) {
            installTime = now
            prefs.edit().putLong(KEY_INSTALL_TIME, installTime).apply()
        }

        val elapsedMs = now - installTime
        val remainingMs = TRIAL_DURATION_MS - elapsedMs

        if (remainingMs > 0) {
            // Integer division floors, then +1 rounds partial days up: 3.5 days left gives 3 + 1 =
            // 4, and 1 ms left gives 1. If the clock is set back before installTime, remainingMs
            // exceeds 14 days and the result is 15 or more, which the cap below brings down to 14.
            val daysLeft = (remainingMs / (24L * 60L * 60L * 1000L) + 1).toInt()
            return LicenseStatus(
                state = LicenseState.TRIAL_ACTIVE,
                deviceId = deviceId,
                daysRemaining = daysLeft.coerceAtMost(TRIAL_DURATION_DAYS),
                isPro = false
            )
        } else {
            // remainingMs of exactly zero also lands here, so the final instant already counts as
            // expired.
            return LicenseStatus(
                state = LicenseState.TRIAL_EXPIRED,
                deviceId = deviceId,
                daysRemaining = 0,
                isPro = false
            )
        }
    }

    /**
     * Try to activate an offline code
     */
    fun activateLicense(context: Context, key: String, isSyncActivation: Boolean = false): Result<Unit> {
        val deviceId = getDeviceId(context)
        val cleanKey = key.trim()

        // Device-bound keys are always accepted; master-signed keys only when isSyncActivation is
        // true. On success the trimmed key replaces any stored key, and on failure stored state is
        // left untouched.
        if (verifyLicenseKey(deviceId, cleanKey) || (isSyncActivation && verifyMasterSignature(cleanKey))) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().putString(KEY_ACTIVATION_KEY, cleanKey).apply()
            return Result.success(Unit)
        } else {
            // The failure carries a French-language message for the caller.
            return Result.failure(IllegalArgumentException("Clé d'activation invalide pour cet appareil."))
        }
    }

    /**
     * Activate a master-signed key restored from backup or sync.
     * Master-signed keys are portable across devices.
     */
    fun activateSyncedLicense(context: Context, key: String): Result<Unit> = activateLicense(context, key, isSyncActivation = true)

    /**
     * Retrieve the active Pro license key for backup/export
     */
    fun getStoredLicenseKey(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val activeKey = prefs.getString(KEY_ACTIVATION_KEY, null)
        // Re-verifies the stored key, so a value that no longer passes, for example after the
        // device id changes, yields null instead of being exported.
        if (!activeKey.isNullOrBlank()) {
            // Verify it's a valid active key for this device OR a master-signed key before returning
            if (verifyLicenseKey(getDeviceId(context), activeKey) || verifyMasterSignature(activeKey)) {
                return activeKey
            }
        }
        return null
    }

    /**
     * Build portable licensing timestamps/info for backup serialization
     */
    fun exportLicenseSnapshot(context: Context): LicenseBackupInfo {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Runs before the install time is read because on the trial path it writes that time when
        // missing. SharedPreferences.apply updates the in-memory value at once, so the read below
        // sees it. On the Pro path nothing is written, and installTs may stay 0.
        val status = getLicenseStatus(context)
        val now = System.currentTimeMillis()
        val installTs = prefs.getLong(KEY_INSTALL_TIME, 0L)

        val stateName = when (status.state) {
            LicenseState.PRO_ACTIVE -> "SoloPro"
            LicenseState.TRIAL_ACTIVE -> "FreeTrial"
            LicenseState.TRIAL_EXPIRED -> "Expired"
        }

        // Arguments are positional: key, state label, install time, then now for Pro (else 0),
        // then install time plus 14 days for non-Pro (else 0), and the Pro flag.
        return LicenseBackupInfo(
            status.activeLicenseKey,
            stateName,
            installTs,
            if (status.isPro) now else 0L,
            if (!status.isPro) installTs + TRIAL_DURATION_MS else 0L,
            status.isPro
        )
    }

    /**
     * Restore license/trial timestamps from backup data
     */
    fun restoreLicenseFromBackup(context: Context, backup: LicenseBackupInfo?): String? {
        if (backup == null) return null
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        var restoredMessages = false

        // 1. Restore Trial Start time (take the oldest installation time for safety)
        if (backup.firstInstallTimestampMs > 0L) {
            val currentInstallTs = prefs.getLong(KEY_INSTALL_TIME, 0L)
            // Keeps the earlier of the two timestamps. A backup holding 1000 against a stored 5000
            // writes 1000, while a newer backup is ignored, so a restore never lengthens the
            // trial.
            if (currentInstallTs == 0L || backup.firstInstallTimestampMs < currentInstallTs) {
                prefs.edit().putLong(KEY_INSTALL_TIME, backup.firstInstallTimestampMs).apply()
                restoredMessages = true
            }
        }

        // 2. Restore Pro License key (device-bound or master-signed)
        val cleanKey = backup.licenseKey?.trim()
        // Goes through activateLicense with the sync flag, so master-signed keys from another
        // device are also accepted. A successful key restore returns at once, and its message
        // replaces any trial message.
        if (!cleanKey.isNullOrBlank()) {
            val result = activateLicense(context, cleanKey, isSyncActivation = true)
            if (result.isSuccess) {
                return "Licence Dravetro Pro restaurée"
            }
        }

        // A trial message is returned only when the install time was actually changed; null means
        // nothing was restored, including when the key failed and the timestamp was not older.
        return if (restoredMessages) {
            val status = getLicenseStatus(context)
            if (status.state == LicenseState.TRIAL_ACTIVE) {
                "Période d'essai restaurée (${status.daysRemaining} j restants)"
            } else {
                "Statut d'essai restauré"
            }
        } else null
    }

    /**
     * Verify if the given key was signed correctly with the master Ed25519 private key,
     * without binding it to this device.
     */
    fun verifyMasterSignature(key: String): Boolean {
        return try {
            // After the optional MIFTPRO- prefix the key is unwrapped Base64 of
            // "payload::hexSignature", where the payload has at least one ':' separator, e.g.
            // "MIFT-AB12-CD34:x::" followed by 128 hex characters. Malformed Base64 or hex throws,
            // and the catch turns any exception into false.
            val cleanKey = if (key.startsWith("MIFTPRO-")) key.removePrefix("MIFTPRO-") else key
            val decodedBytes = Base64.decode(cleanKey, Base64.NO_WRAP)
            val decodedString = String(decodedBytes, Charsets.UTF_8)

            // Exactly two pieces are required, so a second "::" anywhere in the decoded text makes
            // the key invalid.
            val parts = decodedString.split("::")
            if (parts.size != 2) return false

            val payload = parts[0]
            val signatureHex = parts[1]

            val payloadParts = payload.split(":")
            if (payloadParts.size < 2) return false

            val sigBytes = hexToBytes(signatureHex)
            // Ed25519 signatures are 64 bytes, i.e. 128 hex characters; other lengths are rejected
            // before verification.
            if (sigBytes.size != 64) return false

            // Load public key from hex string
            val pubKeyBytes = hexToBytes(MASTER_PUBLIC_KEY_HEX)
            val pubKey = org.bouncycastle.crypto.params.Ed25519PublicKeyParameters(pubKeyBytes, 0)

            // Init Ed25519 signature verifier
            val signer = Ed25519Signer()
            signer.init(false, pubKey)

            val payloadData = payload.toByteArray(Charsets.UTF_8)
            // The signature covers the payload text exactly as decoded, so no field in it, device
            // id included, can change without failing verification.
            signer.update(payloadData, 0, payloadData.size)

            val isValid = signer.verifySignature(sigBytes)
            if (isValid) {
                true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Offline verification of the device-bound Ed25519 key
     */
    fun verifyLicenseKey(expectedDeviceId: String, key: String): Boolean {
        return try {
            val cleanKey = if (key.startsWith("MIFTPRO-")) key.removePrefix("MIFTPRO-") else key
            val decodedBytes = Base64.decode(cleanKey, Base64.NO_WRAP)
            val decodedString = String(decodedBytes, Charsets.UTF_8)

            val parts = decodedString.split("::")
            if (parts.size != 2) return false

            val payload = parts[0] // format: "<deviceId>:..."
            val signatureHex = parts[1]

            val payloadParts = payload.split(":")
            if (payloadParts.size < 2) return false
            // The first colon-separated field must equal the id from getDeviceId, and only then
            // does the signature check run over the full payload.
            val boundDeviceId = payloadParts[0]

            // Ensure binding to current device
            if (!boundDeviceId.equals(expectedDeviceId, ignoreCase = true)) return false

            val sigBytes = hexToBytes(signatureHex)

            // Ed25519 signature must be 64 bytes exactly
            if (sigBytes.size != 64) return false

            // Load public key from hex string
            val pubKeyBytes = hexToBytes(MASTER_PUBLIC_KEY_HEX)
            val pubKey = org.bouncycastle.crypto.params.Ed25519PublicKeyParameters(pubKeyBytes, 0)

            // Init Ed25519 signature verifier
            val signer = Ed25519Signer()
            signer.init(false, pubKey)

            val payloadData = payload.toByteArray(Charsets.UTF_8)
            signer.update(payloadData, 0, payloadData.size)

            val isValid = signer.verifySignature(sigBytes)
            if (isValid) {
                true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Reads two characters per byte, with the high digit shifted left by 4: "4f" gives 4*16 + 15 =
     * 79. The input is expected to have even length.
     */
    private fun hexToBytes(hex: String): ByteArray {
        val len = hex.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            data[i / 2] = ((Character.digit(hex[i], 16) shl 4) + Character.digit(hex[i+1], 16)).toByte()
            i += 2
        }
        return data
    }
}
