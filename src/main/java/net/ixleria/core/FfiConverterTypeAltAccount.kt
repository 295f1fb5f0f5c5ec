/*
 * Converts an AltAccount record to and from a buffer as three consecutive strings: pubkey, owner,
 * then dataB64.
 */
package net.ixleria.core

import java.nio.ByteBuffer

public object FfiConverterTypeAltAccount: FfiConverterRustBuffer<AltAccount> {
    override fun read(buf: ByteBuffer): AltAccount {
        // Constructor arguments are evaluated in source order, so the fields are read in the same
        // sequence that write uses.
        return AltAccount(
            pubkey = FfiConverterString.read(buf),
            owner = FfiConverterString.read(buf),
            dataB64 = FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: AltAccount): ULong = (
        FfiConverterString.allocationSize(value.pubkey) +
        FfiConverterString.allocationSize(value.owner) +
        FfiConverterString.allocationSize(value.dataB64)
    )

    override fun write(value: AltAccount, buf: ByteBuffer) {
        FfiConverterString.write(value.pubkey, buf)
        FfiConverterString.write(value.owner, buf)
        FfiConverterString.write(value.dataB64, buf)
    }
}
