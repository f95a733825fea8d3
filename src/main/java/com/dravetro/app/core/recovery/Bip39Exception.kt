package com.dravetro.app.core.recovery

/**
 * Exception representing any BIP-39 structural or wordlist error.
 */
open class Bip39Exception(message: String, cause: Throwable? = null) : IllegalArgumentException(message, cause)
