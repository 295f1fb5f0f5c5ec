/*
 * Converts a list of AltAccount to and from a buffer: a four-byte element count, then each element
 * in list order via FfiConverterTypeAltAccount.
 */
package net.ixleria.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeAltAccount: FfiConverterRustBuffer<List<AltAccount>> {
    override fun read(buf: ByteBuffer): List<AltAccount> {
        val len = buf.getInt()
        return List<AltAccount>(len) {
            FfiConverterTypeAltAccount.read(buf)
        }
    }

    override fun allocationSize(value: List<AltAccount>): ULong {
        // The count is written with putInt, which takes four bytes, so an empty list needs just 4.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeAltAccount.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<AltAccount>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeAltAccount.write(it, buf)
        }
    }
}
