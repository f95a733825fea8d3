/*
 * Turns a password and salt into a fixed-length key with Argon2id from Bouncy Castle, and creates
 * random salts for it. The interface method only picks a cost profile and hands off to the
 * parameterised overload. That overload validates its inputs, encodes the password to UTF-8, runs
 * the generator and zeroes the encoded copy in a finally block. The same password only yields the
 * same key again if the stored salt and the same costs are passed.
 */
package com.dravetro.app.core.crypto

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import java.nio.charset.StandardCharsets
import java.security.SecureRandom

class Argon2idEngine(
    private val secureRandom: SecureRandom = SecureRandom()
) : Argon2idKdf {

    companion object {
        /**
         * Keys derived with the test triplet differ from keys derived with the production triplet
         * for the same password and salt, so data sealed under one profile cannot be opened with
         * the other.
         */
        const val TEST_ITERATIONS = 1
        const val TEST_MEMORY_KIB = 1024
        const val TEST_PARALLELISM = 1

        const val PROD_ITERATIONS = 3
        const val PROD_MEMORY_KIB = 65536
        const val PROD_PARALLELISM = 4

        const val MIN_SALT_LENGTH_BYTES = 16
        const val DEFAULT_SALT_LENGTH_BYTES = 32
        const val DEFAULT_KEY_LENGTH_BYTES = 32 // 256-bit key
    }

    /**
     * Deriva una chiave di 256 bit (32 byte) da una password (CharArray) e un salt (ByteArray).
     * Usa Argon2id, versione 19 (0x13).
     * 
     * @param password CharArray contenente la password in chiaro. Il chiamante DEVE pulire questo array
     *                 dopo l'utilizzo (es. chiamando CryptoMemory.wipe(password)).
     * @param salt ByteArray contenente il salt. Minimo 16 byte.
     * @param isTestProfile Se true, usa parametri estremamente leggeri (1 iter, 1024 KiB, 1 thread) per i unit test.
     * @return ByteArray contenente la chiave derivata di 32 byte.
     */
    override fun deriveKey(
        password: CharArray,
        salt: ByteArray,
        isTestProfile: Boolean
    ): ByteArray {
        val iterations = if (isTestProfile) TEST_ITERATIONS else PROD_ITERATIONS
        val memoryKiB = if (isTestProfile) TEST_MEMORY_KIB else PROD_MEMORY_KIB
        val parallelism = if (isTestProfile) TEST_PARALLELISM else PROD_PARALLELISM

        return deriveKey(
            password = password,
            salt = salt,
            iterations = iterations,
            memoryKiB = memoryKiB,
            parallelism = parallelism,
            keyLengthBytes = DEFAULT_KEY_LENGTH_BYTES
        )
    }

    /**
     * Esegue la derivazione della chiave con parametri personalizzati.
     */
    fun deriveKey(
        password: CharArray,
        salt: ByteArray,
        iterations: Int,
        memoryKiB: Int,
        parallelism: Int,
        keyLengthBytes: Int = DEFAULT_KEY_LENGTH_BYTES
    ): ByteArray {
        require(password.isNotEmpty()) { "Password must not be empty" }
        require(salt.size >= MIN_SALT_LENGTH_BYTES) { 
            "Salt must be at least $MIN_SALT_LENGTH_BYTES bytes (provided: ${salt.size} bytes)" 
        }
        require(iterations > 0) { "Iterations must be positive" }
        // Argon2 needs at least 8 KiB per lane: the production values give 65536 against 8 * 4 =
        // 32, and the test values give 1024 against 8 * 1 = 8.
        require(memoryKiB >= 8 * parallelism) { "Memory cost must be at least 8 * parallelism KiB" }
        require(parallelism > 0) { "Parallelism must be positive" }
        require(keyLengthBytes > 0) { "Key length must be positive" }

        // Convertiamo temporaneamente password da CharArray a UTF-8 ByteArray
        val passwordBytes = charArrayToUtf8(password)

        try {
            // No secret or associated data is set, so the key depends only on the password bytes,
            // salt, version and the three costs.
            val builder = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withIterations(iterations)
                .withMemoryAsKB(memoryKiB)
                .withParallelism(parallelism)
                .withSalt(salt)

            val generator = Argon2BytesGenerator()
            generator.init(builder.build())

            val derivedKey = ByteArray(keyLengthBytes)
            // The whole fresh array of keyLengthBytes is filled, and the caller becomes
            // responsible for wiping the returned key.
            generator.generateBytes(passwordBytes, derivedKey, 0, keyLengthBytes)

            // The finally block runs after the key is computed, so the UTF-8 copy is zeroed both
            // on success and when the generator throws; the caller's CharArray is not modified
            // here.
            return derivedKey
        } finally {
            // Azzeramento sicuro dei byte della password UTF-8 in memoria
            CryptoMemory.wipe(passwordBytes)
        }
    }

    /**
     * Helper robusto per convertire CharArray in UTF-8 ByteArray
     */
    private fun charArrayToUtf8(chars: CharArray): ByteArray {
        val charBuffer = java.nio.CharBuffer.wrap(chars)
        val byteBuffer = StandardCharsets.UTF_8.encode(charBuffer)
        // encode can return a buffer whose backing array is longer than its content, so exactly
        // remaining() bytes are copied; for example "é" becomes two bytes.
        val bytes = ByteArray(byteBuffer.remaining())
        byteBuffer.get(bytes)
        
        // Pulizia memoria del ByteBuffer temporaneo
        if (byteBuffer.hasArray()) {
            CryptoMemory.wipe(byteBuffer.array())
        }
        
        return bytes
    }

    /**
     * Genera un salt univoco casuale di lunghezza minima standard o specificata.
     */
    fun generateSalt(lengthBytes: Int = DEFAULT_SALT_LENGTH_BYTES): ByteArray {
        require(lengthBytes >= MIN_SALT_LENGTH_BYTES) { 
            "Salt length must be at least $MIN_SALT_LENGTH_BYTES bytes" 
        }
        val salt = ByteArray(lengthBytes)
        // Each call fills a new array from the injected SecureRandom; the salt has to be stored
        // next to the derived data, because the key cannot be recomputed without it.
        secureRandom.nextBytes(salt)
        return salt
    }
}
