/*
 * Stand-in for the device's hardware key store (test sources only). It is a java.security provider
 * named "AndroidKeyStore" that keeps AES keys in memory: its KeyGenerator takes a
 * KeyGenParameterSpec and stores a random key of the spec's size under the spec's alias, and its
 * KeyStore answers containsAlias, getKey and deleteEntry from those keys. The keys are plain AES
 * keys, so the platform's own AES/GCM ciphers run on them; user authentication is not enforced.
 * Tests call install() before the code under test opens the key store.
 */
package com.dravetro.app.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object SoftwareAndroidKeyStore {
    const val NAME = "AndroidKeyStore"
    internal val keys: MutableMap<String, SecretKey> = Collections.synchronizedMap(mutableMapOf())

    /** Registers the provider (again) with an empty store. */
    fun install() {
        keys.clear()
        Security.removeProvider(NAME)
        Security.addProvider(SoftwareKeyStoreProvider())
    }
}

class SoftwareKeyStoreProvider : Provider(SoftwareAndroidKeyStore.NAME, "1.0", "In-memory stand-in for AndroidKeyStore") {
    init {
        put("KeyStore.${SoftwareAndroidKeyStore.NAME}", SoftwareKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", SoftwareAesKeyGeneratorSpi::class.java.name)
    }
}

class SoftwareAesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
    }

    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()

    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

    override fun engineGenerateKey(): SecretKey {
        val spec = spec ?: throw IllegalStateException("Not initialised")
        val bytes = ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }
        return SecretKeySpec(bytes, "AES").also { SoftwareAndroidKeyStore.keys[spec.keystoreAlias] = it }
    }
}

class SoftwareKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = SoftwareAndroidKeyStore.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
}
