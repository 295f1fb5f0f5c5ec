/*
 * Converts a list of SolTransfer to and from a buffer as a four-byte count followed by each
 * element, encoded in order by FfiConverterTypeSolTransfer.
 */
package net.ixleria.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeSolTransfer: FfiConverterRustBuffer<List<SolTransfer>> {
    override fun read(buf: ByteBuffer): List<SolTransfer> {
        val len = buf.getInt()
        return List<SolTransfer>(len) {
            FfiConverterTypeSolTransfer.read(buf)
        }
    }

    override fun allocationSize(value: List<SolTransfer>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeSolTransfer.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<SolTransfer>, buf: ByteBuffer) {
        // The count goes first so that read knows how many elements to decode before it starts.
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeSolTransfer.write(it, buf)
        }
    }
}
