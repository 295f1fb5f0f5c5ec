/*
 * Encodes a SolTransfer as from, to, lamports and sol, with lamports stored as an unsigned 64-bit
 * value between the strings. read, write and allocationSize all keep this order.
 */
package net.ixleria.core

import java.nio.ByteBuffer

object FfiConverterTypeSolTransfer: FfiConverterRustBuffer<SolTransfer> {
    override fun read(buf: ByteBuffer): SolTransfer {
        return SolTransfer(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * The size is the sum of the four fields, and the lamports part is always the ULong
     * converter's fixed 8 bytes.
     */
    override fun allocationSize(value: SolTransfer) = (
            FfiConverterString.allocationSize(value.from) +
            FfiConverterString.allocationSize(value.to) +
            FfiConverterULong.allocationSize(value.lamports) +
            FfiConverterString.allocationSize(value.sol)
    )

    override fun write(value: SolTransfer, buf: ByteBuffer) {
        FfiConverterString.write(value.from, buf)
        FfiConverterString.write(value.to, buf)
        FfiConverterULong.write(value.lamports, buf)
        FfiConverterString.write(value.sol, buf)
    }
}
