package com.dravetro.app.core.crypto

/**
 * Eccezione per gli errori nella gestione del protocollo BIP-39.
 */
open class Bip39Exception(message: String, cause: Throwable? = null) : Exception(message, cause)
