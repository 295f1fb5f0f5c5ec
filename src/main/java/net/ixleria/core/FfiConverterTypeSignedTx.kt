/*
 * Encodes a SignedTx as two strings, signature and then signedTxB64. read, write and
 * allocationSize all follow that order, so reordering one of them misaligns the other.
 */
package net.ixleria.core

import java.nio.ByteBuffer

object FfiConverterTypeSignedTx: FfiConverterRustBuffer<SignedTx> {
    override fun read(buf: ByteBuffer): SignedTx {
        return SignedTx(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: SignedTx) = (
            FfiConverterString.allocationSize(value.signature) +
            FfiConverterString.allocationSize(value.signedTxB64)
    )

    override fun write(value: SignedTx, buf: ByteBuffer) {
        FfiConverterString.write(value.signature, buf)
        FfiConverterString.write(value.signedTxB64, buf)
    }
}
