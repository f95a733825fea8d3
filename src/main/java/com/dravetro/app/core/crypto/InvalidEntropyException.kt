/*
 * An exception under Bip39Exception for invalid entropy, with message and optional cause.
 */
package com.dravetro.app.core.crypto

class InvalidEntropyException(message: String, cause: Throwable? = null) : Bip39Exception(message, cause)
