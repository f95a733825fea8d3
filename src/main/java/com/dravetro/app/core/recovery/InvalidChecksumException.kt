package com.dravetro.app.core.recovery

/**
 * Thrown when the checksum computed for a BIP-39 phrase does not match
 * the checksum included in the phrase.
 */
class InvalidChecksumException(val expectedChecksum: Byte, val computedChecksum: Byte) :
    Bip39Exception("BIP-39 checksum mismatch: expected ${expectedChecksum.toInt() and 0xFF}, computed ${computedChecksum.toInt() and 0xFF}")
