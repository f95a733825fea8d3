/*
 * Synchronizes stored credentials with a paired desktop over Bluetooth RFCOMM. executeSync checks
 * the permission and the adapter state, connects to a bonded device and hands the socket's streams
 * to runProtocolOverStreams. That method does an X25519 handshake in length-prefixed plaintext
 * JSON and derives one AES-GCM key per direction with HKDF, salted by the QR token. It then proves
 * knowledge of the MEK with an HMAC and runs the manifest, payload and commit steps in encrypted
 * frames. Each direction numbers its frames 1 to 4, and the receiver rejects any frame whose
 * number differs from the expected step, so the calls must stay in the shown order.
 */
package com.dravetro.app.core.sync

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64

import androidx.core.content.ContextCompat

import com.dravetro.app.DravetroApp
import com.dravetro.app.core.license.LicenseManager

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.json.JSONObject

/**
 * Client de synchronisation vers le bureau via Bluetooth RFCOMM.
 */
class BluetoothSyncClient(
    private val context: Context,
    val qrPayload: QrSyncPayload,
    private val mek: ByteArray
) {
    companion object {
        /**
         * Fallback service UUID, used when the QR payload has no btUuid or has one that does not
         * parse.
         */
        val DEFAULT_UUID: UUID = UUID.fromString("8a7c4e20-6f1b-4d9a-9c3e-1234567890ab")
    }

    /**
     * Exécute la séquence complète de synchronisation Bluetooth RFCOMM.
     */
    @SuppressLint("MissingPermission")
    suspend fun executeSync(): MobileSyncResult = withContext(Dispatchers.IO) {
        // Vérifier les permissions Bluetooth de manière dynamique
        val hasBluetoothPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            true // Les anciennes versions d'Android n'exigent pas BLUETOOTH_CONNECT
        }

        // Without the grant the method returns a failure result before making any adapter call.
        if (!hasBluetoothPermission) {
            return@withContext MobileSyncResult(
                success = false,
                false,
                errorMessage = "Permission Bluetooth requise pour synchroniser via Bluetooth."
            )
        }

        // The safe cast yields null if the service is absent, so a missing manager and a disabled
        // adapter both lead to the same failure result.
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = bluetoothManager?.adapter

        if (adapter == null || !adapter.isEnabled) {
            return@withContext MobileSyncResult(
                success = false,
                false,
                errorMessage = "Bluetooth désactivé ou indisponible sur cet appareil."
            )
        }

        val targetUuid = try {
            // A missing btUuid and a malformed one both end at DEFAULT_UUID, because the
            // IllegalArgumentException from fromString is caught.
            val rawUuid = qrPayload.btUuid ?: DEFAULT_UUID.toString()
            UUID.fromString(rawUuid)
        } catch (e: Exception) {
            DEFAULT_UUID
        }

        // Only already bonded devices are tried and no discovery scan is started, so the PC must
        // be paired in the system settings first.
        val pairedDevices = adapter.bondedDevices?.toList() ?: emptyList()
        if (pairedDevices.isEmpty()) {
            return@withContext MobileSyncResult(
                success = false,
                false,
                errorMessage = "Aucun PC apparié en Bluetooth. Appairez d'abord votre PC dans les paramètres Android."
            )
        }

        // Priorité aux appareils dont le nom correspond au Payload du QR
        val sortedDevices = pairedDevices.sortedByDescending { it.name?.equals(qrPayload.deviceName, ignoreCase = true) == true }

        var socket: BluetoothSocket? = null
        var connectException: Exception? = null

        // Devices are tried in sorted order: sortedByDescending on a Boolean puts name matches
        // first, and because it is stable each group keeps its bonded order. The loop stops at the
        // first successful connect, and each failure overwrites connectException, so only the last
        // error is reported.
        for (device in sortedDevices) {
            try {
                val bSocket = device.createRfcommSocketToServiceRecord(targetUuid)
                adapter.cancelDiscovery() // Recommandé avant de se connecter
                // connect() blocks this IO thread until the link is up or it throws. A device
                // without a matching service record also fails here and the loop moves on.
                bSocket.connect()
                socket = bSocket
                break // Connexion réussie
            } catch (e: Exception) {
                connectException = e
                continue // Essayer le prochain appareil lié
            }
        }

        val activeSocket = socket ?: return@withContext MobileSyncResult(
            success = false,
            false,
            errorMessage = "Impossible de joindre le PC en Bluetooth (${connectException?.message ?: "service RFCOMM introuvable"})."
        )

        // The try is an expression, so the protocol result becomes the value of withContext.
        // Framing SecurityExceptions, GCM tag failures and JSON errors become failure results, and
        // finally closes the socket on every path.
        try {
            runProtocolOverStreams(activeSocket.inputStream, activeSocket.outputStream)
        } catch (e: Exception) {
            MobileSyncResult(
                success = false,
                false,
                errorMessage = e.localizedMessage ?: e.message ?: "Erreur Bluetooth"
            )
        } finally {
            try {
                activeSocket.close()
            } catch (ignored: Exception) {}
        }
    }

    /**
     * Exécute la séquence cryptographique ECDHE et l'échange de synchronisation sur des InputStream/OutputStream.
     */
    private suspend fun runProtocolOverStreams(
        inputStream: InputStream,
        outputStream: OutputStream
    ): MobileSyncResult {
        // One SecureRandom instance feeds both the key pair generation and nonceA.
        val random = SecureRandom()

        // 1. Génération de la clé éphémère Curve25519
        val x25519Generator = X25519KeyPairGenerator()
        x25519Generator.init(X25519KeyGenerationParameters(random))
        val keyPair = x25519Generator.generateKeyPair()
        val clientPrivateKey = keyPair.private as X25519PrivateKeyParameters
        val clientPublicKey = keyPair.public as X25519PublicKeyParameters

        // 2. Génération du Nonce client (A)
        val nonceA = ByteArray(12)
        // nonceA is 12 random bytes that enter the MEK proof, tying the proof to this session.
        random.nextBytes(nonceA)

        // Handshake (ClientHello)
        val helloRequest = JSONObject()
        helloRequest.put("action", "CLIENT_HELLO")
        helloRequest.put("sessionId", qrPayload.sessionId)
        helloRequest.put("epk", Base64.encodeToString(clientPublicKey.encoded, Base64.NO_WRAP))
        helloRequest.put("nonce", Base64.encodeToString(nonceA, Base64.NO_WRAP))

        // ClientHello goes out in plaintext with a 4-byte little-endian length prefix, because no
        // session key exists yet.
        writePrefixedJson(outputStream, helloRequest.toString())

        // Lecture du ServerHello
        val helloResponseJson = readPrefixedJson(inputStream)
        // getString throws if the ServerHello lacks epk or nonce, and executeSync turns that into
        // a failure result.
        val helloResponse = JSONObject(helloResponseJson)
        val serverPublicKeyBytes = Base64.decode(helloResponse.getString("epk"), Base64.NO_WRAP)
        val nonceB = Base64.decode(helloResponse.getString("nonce"), Base64.NO_WRAP)

        // 3. Dérivation du secret
        val agreement = X25519Agreement()
        agreement.init(clientPrivateKey)
        val secret = ByteArray(32)
        // The server key is read from offset 0 of the decoded bytes, and the agreement writes a
        // 32-byte shared secret.
        agreement.calculateAgreement(X25519PublicKeyParameters(serverPublicKeyBytes, 0), secret, 0)

        // Dérivation HKDF-SHA256 des clés de session
        val hkdfSalt = Base64.decode(qrPayload.token, Base64.NO_WRAP)
        val hkdfGenerator = HKDFBytesGenerator(SHA256Digest())
        val hkdfInfo = "Dravetro-Sync-Session-v1".toByteArray(Charsets.UTF_8)
        // The QR token is the salt and the info string is fixed, so both sides reach the same keys
        // only if they share the same QR payload.
        hkdfGenerator.init(HKDFParameters(secret, hkdfSalt, hkdfInfo))
        val okm = ByteArray(96)
        hkdfGenerator.generateBytes(okm, 0, 96)

        // The first 32 bytes encrypt what this client sends and the next 32 decrypt what the
        // server sends, giving each direction its own AES-256 key.
        val clientWriteSyncKey = okm.copyOfRange(0, 32)
        val serverWriteSyncKey = okm.copyOfRange(32, 64)

        // 4. Preuve MEK (AUTH_REQUEST)
        val licenseStatus = LicenseManager.getLicenseStatus(context)
        // The license status is read once; the same values go into AUTH_REQUEST and into the final
        // result.
        val isPro = licenseStatus.isPro
        val licenseKey = licenseStatus.activeLicenseKey

        // The HMAC covers the role, sessionId, both nonces and both public keys, so it proves MEK
        // knowledge for this handshake without sending the MEK.
        val proof = computeMekProof(mek, "client", qrPayload.sessionId, nonceA, nonceB, clientPublicKey.encoded, serverPublicKeyBytes)
        val authRequest = JSONObject()
        authRequest.put("action", "AUTH_REQUEST")
        authRequest.put("proof", Base64.encodeToString(proof, Base64.NO_WRAP))
        authRequest.put("licenseKey", licenseKey)
        authRequest.put("soloProKey", licenseKey)
        authRequest.put("isPro", isPro)

        // AUTH_REQUEST is client frame 1, and the reply must arrive as server frame 1.
        sendEncryptedFrame(outputStream, clientWriteSyncKey, authRequest.toString(), 1L)

        val authResponse = JSONObject(receiveEncryptedFrame(inputStream, serverWriteSyncKey, 1L))
        // optString returns an empty string when status is absent, so any value other than "OK"
        // ends the sync with a failure result.
        if (authResponse.optString("status") != "OK") {
            return MobileSyncResult(
                success = false,
                false,
                errorMessage = "Rejet de l'authentification par le bureau (Coffres-forts différents)."
            )
        }

        // 5. Merge Payload Exchange
        val manifestReq = JSONObject()
        manifestReq.put("action", "MANIFEST_REQ")
        val manifestObj = JSONObject()
        manifestObj.put("originDeviceId", "mobile-bt")
        // The manifest is sent with an empty entries object under the origin id "mobile-bt".
        manifestObj.put("entries", JSONObject()) // Manifeste vide
        manifestReq.put("manifest", manifestObj)

        sendEncryptedFrame(outputStream, clientWriteSyncKey, manifestReq.toString(), 2L)

        // Server frame 2 is read to keep the sequence in step, but its content is not used.
        receiveEncryptedFrame(inputStream, serverWriteSyncKey, 2L)
        
        // SEQUENCE: MANIFEST_REQ (Tx 2) -> [MANIFEST_RESP (Rx 2) ➔ PAYLOAD_PUSH (Rx 3)] -> PAYLOAD_PUSH (Tx 3) -> COMMIT_ACK (Rx 4) -> COMMIT_ACK (Tx 4)
        val payloadPushRespJson = receiveEncryptedFrame(inputStream, serverWriteSyncKey, 3L)
        var mergedCount = 0
        val database = DravetroApp.database

        // With no database, the credentials in server frame 3 are still consumed from the stream
        // but not stored, and mergedCount stays 0.
        if (database != null) {
            val credsArr = JSONObject(payloadPushRespJson).optJSONArray("credentials")
            val incoming = QrStreamCodec.jsonArrayToCredentials(credsArr)
            if (incoming.isNotEmpty()) {
                database.credentialDao().insertAll(incoming)
                // mergedCount counts the received credentials, whatever the insert does with them.
                mergedCount += incoming.size
            }
        }

        // Pousser ses propres credentials au PC (PAYLOAD_PUSH)
        val localCreds = database?.credentialDao()?.getAll() ?: emptyList()
        val payloadPushReq = JSONObject()
        payloadPushReq.put("action", "PAYLOAD_PUSH")
        payloadPushReq.put("credentials", QrStreamCodec.credentialsToJsonArray(localCreds))

        sendEncryptedFrame(outputStream, clientWriteSyncKey, payloadPushReq.toString(), 3L)

        // Server frame 4 is read and its content is not checked before the final acknowledgement.
        receiveEncryptedFrame(inputStream, serverWriteSyncKey, 4L)

        // Envoyer le COMMIT_ACK final
        val commitAckReq = JSONObject()
        commitAckReq.put("action", "COMMIT_ACK")
        commitAckReq.put("status", "SUCCESS")
        commitAckReq.put("mergedCount", mergedCount)
        // clonedCount is always reported as 0, and mergedCount is the number of credentials
        // received from the server.
        commitAckReq.put("clonedCount", 0)

        sendEncryptedFrame(outputStream, clientWriteSyncKey, commitAckReq.toString(), 4L)

        return MobileSyncResult(
            success = true,
            isPro,
            transferredLicenseKey = licenseKey,
            syncedCount = mergedCount
        )
    }

    /**
     * Builds "client::PROOF:<sessionId>:<nonceA>:<nonceB>:<epkA>:<epkB>" with each byte array as
     * lowercase hex, so a 12-byte nonce becomes 24 characters and a 32-byte key 64. It returns the
     * 32-byte HMAC-SHA256 of that text, keyed with the MEK.
     */
    private fun computeMekProof(mek: ByteArray, role: String, sessionId: String, nonceA: ByteArray, nonceB: ByteArray, epkA: ByteArray, epkB: ByteArray): ByteArray {
        // %02x applied to a Byte gives two lowercase hex digits even for negative values, so -1
        // becomes ff.
        fun ByteArray.toHexString() = joinToString("") { "%02x".format(it) }
        val msg = "${role.lowercase()}::PROOF:${sessionId}:${nonceA.toHexString()}:${nonceB.toHexString()}:${epkA.toHexString()}:${epkB.toHexString()}"
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(mek, "HmacSHA256"))
        return mac.doFinal(msg.toByteArray(Charsets.UTF_8))
    }

    private fun writePrefixedJson(os: OutputStream, json: String) {
        val jsonBytes = json.toByteArray(Charsets.UTF_8)
        // This prefix is little-endian, unlike the big-endian encrypted frames. A 300-byte JSON is
        // preceded by 2C 01 00 00.
        val len = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(jsonBytes.size).array()
        os.write(len)
        os.write(jsonBytes)
        os.flush()
    }

    private fun readPrefixedJson(input: InputStream): String {
        val lenBytes = ByteArray(4)
        // DataInputStream does not buffer, so wrapping the same stream twice loses no bytes
        // between the prefix and the payload.
        DataInputStream(input).readFully(lenBytes)
        val lenInt = ByteBuffer.wrap(lenBytes).order(ByteOrder.LITTLE_ENDIAN).int
        // Lengths must be between 1 and 16 MiB; anything else throws before the buffer is
        // allocated.
        if (lenInt <= 0 || lenInt > 16 * 1024 * 1024) {
            throw SecurityException("Invalid frame length: $lenInt")
        }
        val payloadBytes = ByteArray(lenInt)
        DataInputStream(input).readFully(payloadBytes)
        return String(payloadBytes, Charsets.UTF_8)
    }

    /**
     * The frame is a 4-byte big-endian length of everything after it, the 8-byte big-endian
     * sequence, a 12-byte random nonce, then the ciphertext with its 16-byte GCM tag.
     */
    private fun sendEncryptedFrame(os: OutputStream, key: ByteArray, json: String, seq: Long) {
        val seqBytes = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(seq).array()
        val nonce = ByteArray(12)
        SecureRandom().nextBytes(nonce)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        // The sequence bytes are authenticated data, so a frame whose number was changed fails the
        // tag check on the receiving side.
        cipher.updateAAD(seqBytes)
        val encrypted = cipher.doFinal(json.toByteArray(Charsets.UTF_8))

        // For a 100-byte JSON the ciphertext is 116 bytes, the length field holds 136, and 140
        // bytes are written.
        val frameBuffer = ByteBuffer.allocate(4 + 8 + 12 + encrypted.size)
            .order(ByteOrder.BIG_ENDIAN)
            .putInt(8 + 12 + encrypted.size)
            .put(seqBytes)
            .put(nonce)
            .put(encrypted)
        os.write(frameBuffer.array())
        os.flush()
    }

    private fun receiveEncryptedFrame(input: InputStream, key: ByteArray, expectedSeq: Long): String {
        val dis = DataInputStream(input)
        // readInt reads big-endian, matching the length written by sendEncryptedFrame.
        val len = dis.readInt()
        // 20 is the size of the sequence plus the nonce. A 20-byte frame has no room for the
        // 16-byte tag, so doFinal would throw.
        if (len < 20 || len > 16 * 1024 * 1024) {
            throw SecurityException("Invalid encrypted frame length: $len")
        }
        val payloadData = ByteArray(len)
        dis.readFully(payloadData)

        val seqBytes = payloadData.copyOfRange(0, 8)
        val seq = ByteBuffer.wrap(seqBytes).order(ByteOrder.BIG_ENDIAN).long
        // The sequence is checked before decryption, so an out-of-order frame fails without any
        // cipher work.
        if (seq != expectedSeq) {
            throw SecurityException("Sequence mismatch: $seq != $expectedSeq")
        }

        val nonce = payloadData.copyOfRange(8, 20)
        val ct = payloadData.copyOfRange(20, len)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(seqBytes)
        // doFinal throws AEADBadTagException if the ciphertext, the nonce or the sequence bytes
        // used as authenticated data were altered, or if the wrong key is used.
        val plainBytes = cipher.doFinal(ct)

        return String(plainBytes, Charsets.UTF_8)
    }
}
