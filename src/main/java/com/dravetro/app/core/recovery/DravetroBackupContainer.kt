/*
 * Builds and splits a backup file laid out as a header, then the ciphertext, then the
 * authentication tag. pack records the KDF settings, salt, IV and ciphertext length in a
 * BackupHeader, and unpack reads that length back to find where the ciphertext ends and the tag
 * begins.
 */
package com.dravetro.app.core.recovery

/**
 * Shared backup file container utility.
 * Package exactly as: Header (70 bytes) || Ciphertext || Tag (16 bytes)
 */
object DravetroBackupContainer {
    fun pack(
        salt: ByteArray,
        iv: ByteArray,
        ciphertext: ByteArray,
        tag: ByteArray,
        iterations: Int = DravetroBackupContainerConstants.PROD_ITERATIONS,
        memoryKiB: Int = DravetroBackupContainerConstants.PROD_MEMORY_KIB,
        parallelism: Int = DravetroBackupContainerConstants.PROD_PARALLELISM
    ): ByteArray {
        val header = BackupHeader(
            version = DravetroBackupContainerConstants.VERSION_1,
            kdfId = DravetroBackupContainerConstants.KDF_ARGON2ID,
            iterations = iterations,
            memoryKiB = memoryKiB,
            parallelism = parallelism,
            salt = salt,
            iv = iv,
            ciphertextLength = ciphertext.size
        )
        val headerBytes = header.toByteArray()
        
        // Header, ciphertext and tag are copied back to back; with a 70-byte header, a 100-byte
        // ciphertext and a 16-byte tag, the container is 186 bytes.
        val container = ByteArray(headerBytes.size + ciphertext.size + tag.size)
        System.arraycopy(headerBytes, 0, container, 0, headerBytes.size)
        System.arraycopy(ciphertext, 0, container, headerBytes.size, ciphertext.size)
        System.arraycopy(tag, 0, container, headerBytes.size + ciphertext.size, tag.size)
        
        return container
    }

    fun unpack(containerBytes: ByteArray): UnpackedBackupContainer {
        // Rejecting input shorter than header plus tag keeps the header copy below from running
        // past the array.
        require(containerBytes.size >= DravetroBackupContainerConstants.MIN_CONTAINER_SIZE_BYTES) {
            "Container file too short: minimum ${DravetroBackupContainerConstants.MIN_CONTAINER_SIZE_BYTES} bytes, was ${containerBytes.size}"
        }
        
        val headerBytes = containerBytes.copyOfRange(0, DravetroBackupContainerConstants.HEADER_SIZE_BYTES)
        val header = BackupHeader.fromByteArray(headerBytes)
        
        // The recorded length must account for every byte: 186 bytes with a recorded length of 100
        // passes because 70 + 100 + 16 = 186, and any other total is rejected.
        val expectedTotalSize = DravetroBackupContainerConstants.HEADER_SIZE_BYTES + header.ciphertextLength + DravetroBackupContainerConstants.TAG_SIZE_BYTES
        require(containerBytes.size == expectedTotalSize) {
            "Corrupt ciphertext length: expected $expectedTotalSize total bytes, received ${containerBytes.size}"
        }
        
        val ciphertext = containerBytes.copyOfRange(
            DravetroBackupContainerConstants.HEADER_SIZE_BYTES, 
            DravetroBackupContainerConstants.HEADER_SIZE_BYTES + header.ciphertextLength
        )
        val tag = containerBytes.copyOfRange(
            DravetroBackupContainerConstants.HEADER_SIZE_BYTES + header.ciphertextLength,
            containerBytes.size
        )
        
        // The raw header bytes are returned beside the parsed header, so callers get them exactly
        // as read.
        return UnpackedBackupContainer(
            header = header,
            headerBytes = headerBytes,
            ciphertext = ciphertext,
            tag = tag
        )
    }
}
