/*
 * Lets callers derive a password key by choosing only the test or the production cost profile.
 */
package com.dravetro.app.core.crypto

interface Argon2idKdf {
    /**
     * Deriva una chiave da una password e un salt.
     * Se [isTestProfile] è true, vengono usati parametri molto bassi per
     * permettere veloci test unitari.
     */
    fun deriveKey(password: CharArray, salt: ByteArray, isTestProfile: Boolean = false): ByteArray
}
