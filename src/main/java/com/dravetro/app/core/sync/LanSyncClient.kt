/*
 * Runs the phone side of a one-shot credential sync with a desktop over the local network, using
 * connection data from a scanned QR payload and the vault key mek. executeSync connects over TCP
 * and does a plaintext X25519 hello exchange. It then derives per-direction AES-GCM keys with HKDF
 * salted by the QR token and proves it holds mek with an HMAC over the handshake values. After
 * that it trades encrypted JSON messages: auth, manifest, the server's credentials (stored
 * locally), the phone's credentials and a commit. The hello uses writePrefixedJson and
 * readPrefixedJson, and every later message goes through sendEncryptedFrame and
 * receiveEncryptedFrame, whose sequence numbers must run 1 to 4 in each direction in exactly this
 * call order. Errors reaching the outer handler become a MobileSyncResult with success false
 * instead of an exception.
 */
package com.dravetro.app.core.sync

import android.content.Context
import android.util.Base64
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the inputs for one sync: qrPayload supplies addresses, port, sessionId and the Base64
 * token, and mek is used only as the HMAC key for the authentication proof.
 */
class LanSyncClient(
    private val context: Context,
    private val qrPayload: QrSyncPayload,
    private val mek: ByteArray
) {
    /**
     * Runs on Dispatchers.IO because every step blocks on socket reads or the database. The
     * returned isProActivated comes from the local license state, raised only if a key sent by the server
     * activates.
     */
    suspend fun executeSync(): MobileSyncResult = withContext(Dispatchers.IO) {
        // Declared outside the try so the finally block can close it after both normal and early
        // returns.
        var socket: java.net.Socket? = null
        try {
            val licenseStatus = com.dravetro.app.core.license.LicenseManager.getLicenseStatus(context)
            val activeLicenseKey = licenseStatus.activeLicenseKey
                ?: com.dravetro.app.core.license.LicenseManager.getStoredLicenseKey(context)
            // Counts as Pro when the license status says so or when any non-blank key is known,
            // active or stored; this flag is sent to the server and also decides below whether a
            // server key is activated.
            val actualIsPro = licenseStatus.isPro || !activeLicenseKey.isNullOrBlank()
            // 1. Initier la connexion TCP sur le réseau interne
            var activeSocket: java.net.Socket? = null
            // Tries each address from the QR payload in order and keeps the first that connects
            // within 3 s; the 30 s soTimeout then bounds every blocking read for the rest of the
            // session. With an empty list only the loopback address is tried.
            for (ip in if (qrPayload.ips.isNotEmpty()) qrPayload.ips else listOf("127.0.0.1")) {
                try {
                    val s = java.net.Socket()
                    s.soTimeout = 30000
                    s.connect(java.net.InetSocketAddress(ip, qrPayload.port), 3000)
                    activeSocket = s
                    break
                } catch (e: Exception) {
                    // Try next IP
                }
            }

            // If no address connected, the method ends here with a failure result, and the finally
            // block sees a null socket.
            socket = activeSocket
                ?: return@withContext MobileSyncResult(success = false, isProActivated = false, errorMessage = "Impossible de joindre le serveur de synchronisation sur le réseau local.")

            val input = java.io.DataInputStream(socket.getInputStream())
            val output = java.io.DataOutputStream(socket.getOutputStream())

            // 2. Phase 1 : Handshake X25519 & HKDF
            val secureRandom = SecureRandom()
            // A fresh X25519 key pair per sync: clientPrivateKey is the private half kept for the
            // agreement, and clientPublicKey is the half sent to the server.
            val kpg = org.bouncycastle.crypto.generators.X25519KeyPairGenerator()
            kpg.init(org.bouncycastle.crypto.params.X25519KeyGenerationParameters(secureRandom))
            val keyPair = kpg.generateKeyPair()
            val clientPrivateKey = (keyPair.private as org.bouncycastle.crypto.params.X25519PrivateKeyParameters)
            val clientPublicKey = (keyPair.public as org.bouncycastle.crypto.params.X25519PublicKeyParameters)

            // 12 random bytes sent in the hello and mixed into the MEK proof, which ties the proof
            // to this session's values.
            val nonceA = ByteArray(12)
            secureRandom.nextBytes(nonceA)

            // Envoyer CLIENT_HELLO
            val clientHello = org.json.JSONObject().apply {
                put("action", "CLIENT_HELLO")
                put("sessionId", qrPayload.sessionId)
                put("epk", Base64.encodeToString(clientPublicKey.encoded, Base64.NO_WRAP))
                put("nonce", Base64.encodeToString(nonceA, Base64.NO_WRAP))
            }
            // The hello goes out unencrypted, since no keys exist yet; it carries only sessionId,
            // public key and nonce.
            writePrefixedJson(output, clientHello.toString())

            // Lire la réponse en clair du serveur (clé éphémère et nonce)
            val serverHelloJson = org.json.JSONObject(readPrefixedJson(input))
            // The server's public key and nonce come back in plaintext as NO_WRAP Base64; a
            // missing field throws JSONException and ends in the outer handler.
            val epkB = Base64.decode(serverHelloJson.getString("epk"), Base64.NO_WRAP)
            val nonceB = Base64.decode(serverHelloJson.getString("nonce"), Base64.NO_WRAP)

            // Calculer ECDH
            val agreement = org.bouncycastle.crypto.agreement.X25519Agreement()
            agreement.init(clientPrivateKey)
            // Wraps the server key read from offset 0; X25519 public keys are 32 bytes.
            val serverPublicKey = org.bouncycastle.crypto.params.X25519PublicKeyParameters(epkB, 0)
            // The shared secret is agreementSize bytes and matches on both sides only if each used
            // the other's public key.
            val sharedSecret = ByteArray(agreement.agreementSize)
            agreement.calculateAgreement(serverPublicKey, sharedSecret, 0)

            // Dériver les clés symétriques K_client et K_server via HKDF-SHA256
            val tokenBytes = Base64.decode(qrPayload.token, Base64.NO_WRAP)
            val hkdf = org.bouncycastle.crypto.generators.HKDFBytesGenerator(org.bouncycastle.crypto.digests.SHA256Digest())
            // HKDF input is the ECDH secret, the salt is the QR token and the info is a fixed
            // label, so the keys depend both on the key exchange and on the token from this QR
            // code.
            hkdf.init(org.bouncycastle.crypto.params.HKDFParameters(sharedSecret, tokenBytes, "Dravetro-Sync-Session-v1".toByteArray(Charsets.UTF_8)))
            val sessionKeys = ByteArray(96)
            hkdf.generateBytes(sessionKeys, 0, sessionKeys.size)
            // Bytes 0 to 31 become the key for frames this client sends and bytes 32 to 63 the key
            // for frames it receives; the server has to split its output the same way with the
            // roles swapped for decryption to succeed.
            val kClient = sessionKeys.copyOfRange(0, 32)
            val kServer = sessionKeys.copyOfRange(32, 64)

            // 3. Phase 2 : Authentification par Preuve de Maître MEK
            val proofBytes = computeMekProof(mek, "client", qrPayload.sessionId, nonceA, nonceB, clientPublicKey.encoded, epkB)
            
            // The proof lets the server check that both sides hold the same mek without sending
            // it. The same key value goes under both licenseKey and soloProKey; a null key leaves
            // both out, since org.json put with a null value removes the name.
            val authJson = org.json.JSONObject().apply {
                put("action", "AUTH_REQUEST")
                put("proof", Base64.encodeToString(proofBytes, Base64.NO_WRAP))
                put("licenseKey", activeLicenseKey)
                put("soloProKey", activeLicenseKey)
                put("isPro", actualIsPro)
            }
            // First encrypted frame, sequence 1 under kClient. The reply is read with kServer and
            // its own sequence 1, because each direction counts separately.
            sendEncryptedFrame(output, kClient, authJson.toString(), 1)

            // Lire la réponse d'authentification chiffrée
            val authResponseJson = org.json.JSONObject(receiveEncryptedFrame(input, kServer, 1))
            // optString yields an empty string when status is absent, so anything but the exact
            // value OK is treated as a rejected proof.
            if (authResponseJson.optString("status") != "OK") {
                return@withContext MobileSyncResult(success = false, isProActivated = false, errorMessage = "Rejet de l'authentification par le bureau (Coffres-forts différents).")
            }
            
            // soloProKey wins when present and non-null; otherwise licenseKey is used, with a JSON
            // null mapped to Kotlin null.
            var soloPrKey: String? = null
            if (authResponseJson.has("soloProKey") && !authResponseJson.isNull("soloProKey")) {
                soloPrKey = authResponseJson.getString("soloProKey")
            } else if (authResponseJson.has("licenseKey")) {
                soloPrKey = if (authResponseJson.isNull("licenseKey")) null else authResponseJson.getString("licenseKey")
            }

            // A server key is activated only when this phone was not already Pro. Trace: the phone
            // is not Pro, the server sends a non-blank key and activation succeeds, so the result
            // carries isPro true and the server key. If activation fails, or the phone was already
            // Pro, the result carries the local key instead.
            var finalIsPro = actualIsPro
            if (!actualIsPro && !soloPrKey.isNullOrBlank()) {
                val act = com.dravetro.app.core.license.LicenseManager.activateLicense(context, soloPrKey, true)
                if (act.isSuccess) {
                    finalIsPro = true
                } else {
                    soloPrKey = activeLicenseKey
                }
            } else {
                soloPrKey = activeLicenseKey
            }

            // 4. Phase 3 : Échange de manifeste et import
            // Envoyer MANIFEST_REQ
            val manifestReq = org.json.JSONObject().apply {
                // The manifest always has empty entries and a fixed origin id, so the server
                // learns nothing about local entries at this stage.
                put("action", "MANIFEST_REQ")
                put("manifest", org.json.JSONObject().apply {
                    put("originDeviceId", "mobile")
                    put("entries", org.json.JSONObject())
                })
            }
            // Outgoing sequence 2. The server's manifest reply arrives as its sequence 2, and its
            // content is not read.
            sendEncryptedFrame(output, kClient, manifestReq.toString(), 2)

            // Lire la réponse au manifeste (ignorée) puis les identifiants envoyés par le serveur
            receiveEncryptedFrame(input, kServer, 2)
            // The server's credentials arrive as sequence 3 and have to be read before the push
            // below, since the frame order is fixed.
            val transferPayloadJson = receiveEncryptedFrame(input, kServer, 3)

            var importedCount = 0
            // Parsing and import sit in their own try. Any error here, including bad Base64, is
            // logged and the sync goes on with importedCount still 0, because entities are
            // inserted only after the whole array has been read.
            try {
                val payloadJson = org.json.JSONObject(transferPayloadJson)
                val credsArray = payloadJson.optJSONArray("credentials")
                if (credsArray != null && credsArray.length() > 0) {
                    // A null database skips the import without error.
                    val db = com.dravetro.app.DravetroApp.database
                    if (db != null) {
                        val entities = mutableListOf<com.dravetro.app.core.database.CredentialEntity>()
                        for (i in 0 until credsArray.length()) {
                            val jobj = credsArray.getJSONObject(i)
                            
                            // Clés acceptées en PascalCase et en camelCase
                            val id = jobj.optString("Id", jobj.optString("id", java.util.UUID.randomUUID().toString()))
                            // Each lookup tries the PascalCase key, then the camelCase key, then
                            // the default. A missing id gets a new random UUID. optString returns
                            // the text null for a JSON null value, which is why later checks
                            // compare against that string.
                            val title = jobj.optString("Title", jobj.optString("title", ""))
                            val username = jobj.optString("Username", jobj.optString("username", ""))
                            val encPassBase64 = jobj.optString("EncryptedPassword", jobj.optString("encryptedPassword", ""))
                            val passIvBase64 = jobj.optString("PasswordIv", jobj.optString("passwordIv", ""))
                            // field returns Kotlin null for missing or JSON null values, and the
                            // check below also drops a literal string null.
                            val url = jobj.field("Url", "url")
                            val encNotesBase64 = jobj.field("EncryptedNotes", "encryptedNotes")
                            val notesIvBase64 = jobj.field("NotesIv", "notesIv")
                            val encTotpBase64 = jobj.field("EncryptedTotpSecret", "encryptedTotpSecret")
                            val totpIvBase64 = jobj.field("TotpSecretIv", "totpSecretIv")
                            val categoryId = jobj.optString("CategoryId", jobj.optString("categoryId", "LOGINS"))
                            val isFavorite = jobj.optBoolean("IsFavorite", jobj.optBoolean("isFavorite", false))
                            val isTrash = jobj.optBoolean("IsTrash", jobj.optBoolean("isTrash", false))
                            // Missing timestamps fall back to the current time in milliseconds.
                            val createdAt = jobj.optLong("CreatedAt", jobj.optLong("createdAt", System.currentTimeMillis()))
                            val updatedAt = jobj.optLong("UpdatedAt", jobj.optLong("updatedAt", System.currentTimeMillis()))
                            val customFieldsJson = jobj.field("CustomFieldsJson", "customFieldsJson")
                            val auditHash = jobj.field("AuditHash", "auditHash")
                            // Only the PascalCase DeletedAt key is read; an absent key or a JSON
                            // null gives null.
                            val deletedAt = if (jobj.has("DeletedAt") && !jobj.isNull("DeletedAt")) jobj.getLong("DeletedAt") else null
                            val passwordUpdatedAt = jobj.optLong("PasswordUpdatedAt", jobj.optLong("passwordUpdatedAt", System.currentTimeMillis()))

                            // Base64.DEFAULT decoding accepts line breaks, and an empty string
                            // becomes an empty array instead of being decoded.
                            val encPass = if (encPassBase64.isNotEmpty()) Base64.decode(encPassBase64, Base64.DEFAULT) else ByteArray(0)
                            val passIv = if (passIvBase64.isNotEmpty()) Base64.decode(passIvBase64, Base64.DEFAULT) else ByteArray(0)

                            entities.add(
                                com.dravetro.app.core.database.CredentialEntity(
                                    id = id,
                                    title = title,
                                    username = username,
                                    encryptedPassword = encPass,
                                    passwordIv = passIv,
                                    url = if (url == "null" || url.isNullOrBlank()) null else url,
                                    encryptedNotes = if (encNotesBase64 == "null" || encNotesBase64.isNullOrBlank()) null else Base64.decode(encNotesBase64, Base64.DEFAULT),
                                    notesIv = if (notesIvBase64 == "null" || notesIvBase64.isNullOrBlank()) null else Base64.decode(notesIvBase64, Base64.DEFAULT),
                                    encryptedTotpSecret = if (encTotpBase64 == "null" || encTotpBase64.isNullOrBlank()) null else Base64.decode(encTotpBase64, Base64.DEFAULT),
                                    totpSecretIv = if (totpIvBase64 == "null" || totpIvBase64.isNullOrBlank()) null else Base64.decode(totpIvBase64, Base64.DEFAULT),
                                    categoryId = categoryId,
                                    isFavorite = isFavorite,
                                    isTrash = isTrash,
                                    createdAt = createdAt,
                                    updatedAt = updatedAt,
                                    customFieldsJson = if (customFieldsJson == "null") null else customFieldsJson,
                                    auditHash = if (auditHash == "null") null else auditHash,
                                    deletedAt = deletedAt,
                                    passwordUpdatedAt = passwordUpdatedAt
                                )
                            )
                        }
                        // All parsed entries go to the DAO in one insertAll call. The amount added
                        // to importedCount is the number of entries passed in, not a count
                        // returned by the DAO.
                        if (entities.isNotEmpty()) {
                            db.credentialDao().insertAll(entities)
                            importedCount += entities.size
                        }
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("LanSyncClient", "Error parsing server payload", e)
            }

            // Exporter les identifiants locaux du téléphone vers le PC
            val localCredsArray = org.json.JSONArray()
            // Export runs in a separate try: if reading or encoding fails part way, the error is
            // logged and the entries already added are still pushed.
            try {
                val db = com.dravetro.app.DravetroApp.database
                // A null database gives an empty list, so an empty credentials array is pushed.
                val localCreds = db?.credentialDao()?.getAll() ?: emptyList()
                localCreds.forEach { c ->
                    val jobj = org.json.JSONObject().apply {
                        // Uses the PascalCase keys that the import above checks first. Nullable
                        // fields that are null are left out of the object, since put with a null
                        // value removes the name, and a reader then falls back to its defaults.
                        put("Id", c.id)
                        put("Title", c.title)
                        put("Username", c.username)
                        put("EncryptedPassword", Base64.encodeToString(c.encryptedPassword, Base64.NO_WRAP))
                        put("PasswordIv", Base64.encodeToString(c.passwordIv, Base64.NO_WRAP))
                        put("Url", c.url)
                        put("EncryptedNotes", c.encryptedNotes?.let { Base64.encodeToString(it, Base64.NO_WRAP) })
                        put("NotesIv", c.notesIv?.let { Base64.encodeToString(it, Base64.NO_WRAP) })
                        put("EncryptedTotpSecret", c.encryptedTotpSecret?.let { Base64.encodeToString(it, Base64.NO_WRAP) })
                        put("TotpSecretIv", c.totpSecretIv?.let { Base64.encodeToString(it, Base64.NO_WRAP) })
                        put("CategoryId", c.categoryId)
                        put("IsFavorite", c.isFavorite)
                        put("IsTrash", c.isTrash)
                        put("CreatedAt", c.createdAt)
                    put("UpdatedAt", c.updatedAt)
                    put("CustomFieldsJson", c.customFieldsJson)
                    put("AuditHash", c.auditHash)
                    put("DeletedAt", c.deletedAt)
                    put("PasswordUpdatedAt", c.passwordUpdatedAt)
                }
                localCredsArray.put(jobj)
            }
        } catch (e: Exception) {
            android.util.Log.e("LanSyncClient", "Error extracting local credentials", e)
        }

            // Pushes the phone's entries as outgoing sequence 3, after the server's payload has
            // been read.
            val transferAck = org.json.JSONObject().apply {
                put("action", "PAYLOAD_PUSH")
                put("credentials", localCredsArray)
            }
            sendEncryptedFrame(output, kClient, transferAck.toString(), 3)

            // Lire la réponse du serveur (ignorée)
            receiveEncryptedFrame(input, kServer, 4)

            // Envoyer COMMIT_ACK
            val commitAck = org.json.JSONObject().apply {
                // mergedCount reports importedCount from the import step, and clonedCount is the
                // literal 0.
                put("action", "COMMIT_ACK")
                put("status", "SUCCESS")
                put("mergedCount", importedCount)
                put("clonedCount", 0)
            }
            // Last frame, outgoing sequence 4, sent after the server's sequence 4 reply has been
            // read; no further reply is read after it.
            sendEncryptedFrame(output, kClient, commitAck.toString(), 4)

            // Success is reported once all four outgoing frames are written, even if the import or
            // export step logged an error.
            return@withContext MobileSyncResult(
                success = true,
                isProActivated = finalIsPro,
                transferredLicenseKey = soloPrKey,
                syncedCount = importedCount
            )

        } catch (e: Exception) {
            // Errors from any step above land here, including GeneralSecurityException from the
            // frame checks, whose message becomes the shown text through the else branch.
            android.util.Log.e("LanSyncClient", "Sync execution error", e)
            // AEADBadTagException comes from GCM decryption when the tag does not verify, which
            // happens when the two sides derived different keys or a frame was altered in transit.
            val friendlyMessage = when (e) {
                is java.net.ConnectException -> "Connexion refusée par le PC (vérifiez le pare-feu ou le port)."
                is java.net.SocketTimeoutException -> "Délai réseau dépassé (vérifiez que le PC et le mobile sont sur le même Wi-Fi)."
                is javax.crypto.AEADBadTagException -> "Erreur cryptographique : clé de chiffrement incohérente."
                else -> e.localizedMessage ?: e.message ?: "Erreur inattendue lors de la synchronisation."
            }
            return@withContext MobileSyncResult(success = false, isProActivated = false, errorMessage = friendlyMessage)
        } finally {
            try {
                // Closing is skipped when no address connected, and close errors are ignored so
                // they cannot replace the result.
                socket?.close()
            } catch (ignore: Exception) {}
        }
    }

    /**
     * Renvoie la valeur de la première clé présente et non nulle parmi [keys], sinon `null`.
     */
    private fun org.json.JSONObject.field(vararg keys: String): String? {
        for (key in keys) {
            // Returns the first key that exists and is not JSON null; getString coerces numbers or
            // booleans to text.
            if (has(key) && !isNull(key)) return getString(key)
        }
        return null
    }

    /**
     * Builds the transcript role::PROOF:sessionId:nonceA:nonceB:epkA:epkB with each byte array in
     * upper-case hex, then returns the 32-byte HMAC-SHA256 of its UTF-8 bytes keyed with mek. The
     * server can check the proof only by building the same string, so field order, separators, hex
     * case and the lowercased role all have to match. Example: role client with nonceA bytes 0A FF
     * gives client::PROOF:, the session id, a colon, then 0AFF.
     */
    private fun computeMekProof(
        mek: ByteArray,
        role: String,
        sessionId: String,
        nonceA: ByteArray,
        nonceB: ByteArray,
        epkA: ByteArray,
        epkB: ByteArray
    ): ByteArray {
        val nonceAHex = nonceA.bytesToHex()
        val nonceBHex = nonceB.bytesToHex()
        val epkAHex = epkA.bytesToHex()
        val epkBHex = epkB.bytesToHex()

        val transcript = "${role.lowercase()}::PROOF:$sessionId:$nonceAHex:$nonceBHex:$epkAHex:$epkBHex"

        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(mek, "HmacSHA256"))
        return mac.doFinal(transcript.toByteArray(Charsets.UTF_8))
    }

    private fun ByteArray.bytesToHex(): String {
        // Each byte becomes exactly two upper-case hex digits; %X on a Byte treats negative values
        // as unsigned, so -1 gives FF.
        return joinToString("") { "%02X".format(it) }
    }

    /**
     * Frame for the plaintext hello: a 4-byte little-endian length followed by the UTF-8 JSON.
     * flush sends it before the caller blocks on the reply.
     */
    private fun writePrefixedJson(out: java.io.DataOutputStream, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        val size = java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(bytes.size).array()
        out.write(size)
        out.write(bytes)
        out.flush()
    }

    private fun readPrefixedJson(input: java.io.DataInputStream): String {
        val lenBytes = ByteArray(4)
        input.readFully(lenBytes)
        val len = java.nio.ByteBuffer.wrap(lenBytes).order(java.nio.ByteOrder.LITTLE_ENDIAN).int
        // The length is read as a signed int, so zero, negative values and anything above 16 MiB
        // are rejected before the buffer is allocated.
        if (len <= 0 || len > 16777216) {
            throw GeneralSecurityException("Invalid frame length: $len")
        }
        val payload = ByteArray(len)
        // readFully blocks until all len bytes arrive and throws EOFException if the stream ends
        // first.
        input.readFully(payload)
        return String(payload, Charsets.UTF_8)
    }

    /**
     * Frame layout after the 4-byte length: 8-byte little-endian seq, 12-byte IV, 16-byte tag,
     * then ciphertext. Example: a 100-byte JSON gives a 116-byte GCM output, split into 100 bytes
     * of ciphertext and 16 of tag, so frameLen is 136 and 140 bytes are written.
     */
    private fun sendEncryptedFrame(out: java.io.DataOutputStream, key: ByteArray, json: String, seq: Long) {
        val plaintext = json.toByteArray(Charsets.UTF_8)
        val iv = ByteArray(12)
        // A new random IV for every frame, since GCM must not reuse an IV under the same key.
        java.security.SecureRandom().nextBytes(iv)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))

        val seqBytes = java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN).putLong(seq).array()
        // seq is authenticated but not encrypted, so a frame whose header seq is changed fails the
        // tag check at the receiver.
        cipher.updateAAD(seqBytes)

        val encrypted = cipher.doFinal(plaintext)
        // The JCE cipher appends the 128-bit tag after the ciphertext; it is split off so the tag
        // can be written before the ciphertext in the frame.
        val tagIndex = encrypted.size - 16
        val ciphertext = encrypted.copyOfRange(0, tagIndex)
        val tag = encrypted.copyOfRange(tagIndex, encrypted.size)

        val frameLen = 8 + 12 + 16 + ciphertext.size
        val frameBuffer = java.nio.ByteBuffer.allocate(4 + frameLen).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        frameBuffer.putInt(frameLen)
        frameBuffer.put(seqBytes)
        frameBuffer.put(iv)
        frameBuffer.put(tag)
        frameBuffer.put(ciphertext)

        out.write(frameBuffer.array())
        out.flush()
    }

    private fun receiveEncryptedFrame(input: java.io.DataInputStream, key: ByteArray, expectedSeq: Long): String {
        val lenBytes = ByteArray(4)
        input.readFully(lenBytes)
        val len = java.nio.ByteBuffer.wrap(lenBytes).order(java.nio.ByteOrder.LITTLE_ENDIAN).int
        // 36 covers seq, IV and tag with an empty ciphertext; the same 16 MiB ceiling as for the
        // plain frames applies.
        if (len < 36 || len > 16777216) {
            throw GeneralSecurityException("Invalid encrypted frame length: $len")
        }

        val frame = ByteArray(len)
        input.readFully(frame)

        val buffer = java.nio.ByteBuffer.wrap(frame).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        val actualSeq = buffer.long
        // The seq check runs before decryption, so a frame from the wrong step fails here before
        // the key is tried.
        if (actualSeq != expectedSeq) {
            throw GeneralSecurityException("Attaque par rejeu détectée: numéro de séquence $actualSeq différent de $expectedSeq.")
        }

        val iv = ByteArray(12)
        buffer.get(iv)
        val tag = ByteArray(16)
        buffer.get(tag)
        // Everything after the 36 header bytes is ciphertext, and buffer.get reads exactly that
        // much.
        val ciphertext = ByteArray(len - 36)
        buffer.get(ciphertext)

        // Rebuilds the same 8 little-endian bytes the sender fed to updateAAD.
        val seqBytes = java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN).putLong(actualSeq).array()

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(seqBytes)

        // Puts the tag back after the ciphertext, the order the JCE cipher expects.
        val encryptedPayload = ByteArray(ciphertext.size + 16)
        System.arraycopy(ciphertext, 0, encryptedPayload, 0, ciphertext.size)
        System.arraycopy(tag, 0, encryptedPayload, ciphertext.size, 16)

        // doFinal checks the tag before returning any plaintext and throws AEADBadTagException if
        // the key, IV, seq or data differ from what was sent.
        val plaintext = cipher.doFinal(encryptedPayload)
        return String(plaintext, Charsets.UTF_8)
    }
}
