/*
 * Formats a byte as two lowercase hex digits, so -1 gives ff.
 */
package com.dravetro.app.data.repository

internal object AuditHashByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
