/*
 * Converts a list of AccountSummary to and from a buffer as a four-byte count followed by each
 * element, each encoded by FfiConverterTypeAccountSummary.
 */
package net.ixleria.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeAccountSummary: FfiConverterRustBuffer<List<AccountSummary>> {
    override fun read(buf: ByteBuffer): List<AccountSummary> {
        val len = buf.getInt()
        // Elements are decoded one after another from the current buffer position, so len encoded
        // items must follow the count.
        return List<AccountSummary>(len) {
            FfiConverterTypeAccountSummary.read(buf)
        }
    }

    override fun allocationSize(value: List<AccountSummary>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeAccountSummary.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<AccountSummary>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeAccountSummary.write(it, buf)
        }
    }
}
