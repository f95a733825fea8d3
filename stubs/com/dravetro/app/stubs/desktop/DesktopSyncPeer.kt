/*
 * Stand-in for the desktop program's side of a sync (test sources only). It holds a few credentials
 * under the vault key it shares with the phone and does what the phone's sync code expects of the
 * desktop: it listens on 127.0.0.1 (port from the constructor or the dravetro.peer.port system
 * property, 0 = ephemeral) and gives the sync QR payload naming that address; it answers the hello
 * with X25519, derives the session keys with HKDF over the QR token, checks the phone's key proof
 * and trades the encrypted frames in order (auth, manifest, its credentials, the phone's
 * credentials, commit), in the LAN framing on TCP or the RFCOMM framing on Bluetooth streams. It
 * also shows QR codes as images, makes PIN-encrypted animated QR frames and writes .mdelta files.
 * The licence key it offers is one it cannot sign.
 */
package com.dravetro.app.stubs.desktop

import com.dravetro.app.core.crypto.AesGcmEngine
import com.dravetro.app.core.database.CredentialEntity
import com.dravetro.app.core.sync.DeltaSyncFileCodec
import com.dravetro.app.core.sync.DeltaSyncPackage
import com.dravetro.app.core.sync.QrStreamCodec
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.json.JSONArray
import org.json.JSONObject

class DesktopSyncPeer(
    private val mek: ByteArray,
    titlesAndPasswords: List<Pair<String, String>>,
    port: Int = Integer.getInteger("dravetro.peer.port", 0),
) : AutoCloseable {
    val credentials: List<CredentialEntity> = titlesAndPasswords.map { (title, password) ->
        val sealed = AesGcmEngine().encrypt(password.toByteArray(), mek)
        CredentialEntity(title = title, username = "desk", encryptedPassword = sealed.ciphertext, passwordIv = sealed.iv)
    }
    val sessionId: String = UUID.randomUUID().toString()
    private val random = SecureRandom()
    private val token = ByteArray(32).also(random::nextBytes)
    private val privateKey = X25519PrivateKeyParameters(random)
    private val publicKey = privateKey.generatePublicKey().encoded
    private val server = ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))

    /** The phone's auth request, what it pushed and its commit, once the exchange is over. */
    @Volatile var auth: JSONObject? = null
    @Volatile var pushed: JSONArray? = null
    @Volatile var commit: JSONObject? = null

    init {
        thread(isDaemon = true) {
            runCatching { server.accept().use { exchange(it.getInputStream(), it.getOutputStream(), bluetooth = false) } }
        }
    }

    /** The text of the sync QR the desktop shows; mode "bt" sends the phone to Bluetooth. */
    fun syncQr(mode: String? = null): String {
        fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
        val b64 = Base64.getEncoder()
        return "dravetro://sync?v=1&sid=$sessionId&dev=Desktop&ips=127.0.0.1&port=${server.localPort}" +
            "&epk=${enc(b64.encodeToString(publicKey))}&token=${enc(b64.encodeToString(token))}" +
            (mode?.let { "&mode=$it" } ?: "")
    }

    /** Serves one Bluetooth (RFCOMM) exchange on the given streams, on its own thread. */
    fun serveBluetooth(input: InputStream, output: OutputStream): Thread =
        thread(isDaemon = true) { exchange(input, output, bluetooth = true) }

    fun qrStreamFrames(pin: String): List<String> =
        QrStreamCodec.encodeRecordsWithPin(credentials, mek, pin, sessionId, "Desktop", maxChunkChars = 300)

    fun mdeltaFile(): ByteArray = DeltaSyncFileCodec.exportWithMek(credentials, mek, "Desktop")

    /** Reads a .mdelta file with the key mode its header names. */
    fun readMdelta(bytes: ByteArray): DeltaSyncPackage {
        check(DeltaSyncFileCodec.peekKeyMode(bytes) == DeltaSyncFileCodec.KEY_MODE_MEK) { "Password mode is not served" }
        return DeltaSyncFileCodec.importWithMek(bytes, mek)
    }

    override fun close() = server.close()

    private fun exchange(input: InputStream, output: OutputStream, bluetooth: Boolean) {
        val frames = Frames(DataInputStream(input), output, bluetooth)
        val hello = JSONObject(String(frames.readBlock(), Charsets.UTF_8))
        check(hello.getString("sessionId") == sessionId) { "Unknown session" }
        val phoneKey = Base64.getDecoder().decode(hello.getString("epk"))
        val phoneNonce = Base64.getDecoder().decode(hello.getString("nonce"))
        val nonce = ByteArray(12).also(random::nextBytes)
        frames.writeBlock(
            JSONObject().put("action", "SERVER_HELLO").put("epk", Base64.getEncoder().encodeToString(publicKey))
                .put("nonce", Base64.getEncoder().encodeToString(nonce)).toString().toByteArray(Charsets.UTF_8),
        )
        val secret = ByteArray(32)
        X25519Agreement().apply { init(privateKey) }
            .calculateAgreement(org.bouncycastle.crypto.params.X25519PublicKeyParameters(phoneKey, 0), secret, 0)
        val keys = ByteArray(64)
        HKDFBytesGenerator(SHA256Digest()).apply {
            init(HKDFParameters(secret, token, "Dravetro-Sync-Session-v1".toByteArray(Charsets.UTF_8)))
        }.generateBytes(keys, 0, 64)
        val kClient = keys.copyOfRange(0, 32)
        val kServer = keys.copyOfRange(32, 64)

        val auth = frames.read(kClient, 1).also { this.auth = it }
        fun hex(bytes: ByteArray) = bytes.joinToString("") { if (bluetooth) "%02x".format(it) else "%02X".format(it) }
        val transcript = "client::PROOF:$sessionId:${hex(phoneNonce)}:${hex(nonce)}:${hex(phoneKey)}:${hex(publicKey)}"
        val expected = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(mek, "HmacSHA256")) }
            .doFinal(transcript.toByteArray(Charsets.UTF_8))
        val ok = MessageDigest.isEqual(expected, Base64.getDecoder().decode(auth.getString("proof")))
        frames.send(kServer, 1, JSONObject().put("status", if (ok) "OK" else "REJECTED").put("soloProKey", UNSIGNED_KEY))
        if (!ok) return
        frames.read(kClient, 2)
        frames.send(kServer, 2, JSONObject().put("action", "MANIFEST_RESP").put("manifest", JSONObject().put("entries", JSONObject())))
        frames.send(kServer, 3, JSONObject().put("action", "PAYLOAD_PUSH").put("credentials", QrStreamCodec.credentialsToJsonArray(credentials)))
        pushed = frames.read(kClient, 3).getJSONArray("credentials")
        frames.send(kServer, 4, JSONObject().put("action", "COMMIT_REQ"))
        commit = frames.read(kClient, 4)
    }

    /**
     * The hello travels as a little-endian length and JSON. Encrypted frames: on TCP a little-endian
     * length, seq, IV, tag, ciphertext; on Bluetooth a big-endian length, seq, IV, ciphertext+tag.
     * The seq bytes are the GCM associated data.
     */
    private class Frames(val input: DataInputStream, val output: OutputStream, val bluetooth: Boolean) {
        private val order = if (bluetooth) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN

        fun readBlock(order: ByteOrder = ByteOrder.LITTLE_ENDIAN): ByteArray {
            val length = ByteArray(4).also(input::readFully)
            return ByteArray(ByteBuffer.wrap(length).order(order).int).also(input::readFully)
        }

        fun writeBlock(bytes: ByteArray, order: ByteOrder = ByteOrder.LITTLE_ENDIAN) {
            output.write(ByteBuffer.allocate(4).order(order).putInt(bytes.size).array() + bytes)
            output.flush()
        }

        fun send(key: ByteArray, seq: Long, json: JSONObject) {
            val seqBytes = ByteBuffer.allocate(8).order(order).putLong(seq).array()
            val iv = ByteArray(12).also(SecureRandom()::nextBytes)
            val sealed = gcm(Cipher.ENCRYPT_MODE, key, iv, seqBytes, json.toString().toByteArray(Charsets.UTF_8))
            val tagAt = sealed.size - 16
            val body = if (bluetooth) sealed else sealed.copyOfRange(tagAt, sealed.size) + sealed.copyOfRange(0, tagAt)
            writeBlock(seqBytes + iv + body, order)
        }

        fun read(key: ByteArray, seq: Long): JSONObject {
            val frame = readBlock(order)
            val seqBytes = frame.copyOfRange(0, 8)
            check(ByteBuffer.wrap(seqBytes).order(order).long == seq) { "Frame out of order" }
            val body = frame.copyOfRange(20, frame.size)
            val sealed = if (bluetooth) body else body.copyOfRange(16, body.size) + body.copyOfRange(0, 16)
            return JSONObject(String(gcm(Cipher.DECRYPT_MODE, key, frame.copyOfRange(8, 20), seqBytes, sealed), Charsets.UTF_8))
        }

        private fun gcm(mode: Int, key: ByteArray, iv: ByteArray, aad: ByteArray, data: ByteArray): ByteArray =
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
                updateAAD(aad)
                doFinal(data)
            }
    }

    companion object {
        /** A licence key in the product's shape, signed by no one. */
        val UNSIGNED_KEY: String = "MIFTPRO-" + Base64.getEncoder()
            .encodeToString("MIFT-0000-0000:PRO::${"00".repeat(64)}".toByteArray(Charsets.UTF_8))

        /** Shows a QR code as the desktop screen would: a PNG picture of the text. */
        fun showQr(text: String, dir: File): File {
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 600, 600)
            val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
            for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
                image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
            }
            return File.createTempFile("desktop-qr", ".png", dir).also { ImageIO.write(image, "png", it) }
        }
    }
}
