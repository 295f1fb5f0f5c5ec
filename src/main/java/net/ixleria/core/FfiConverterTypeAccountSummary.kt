/*
 * Converts an AccountSummary record to and from a buffer as four strings and then one boolean,
 * back to back with no tags.
 */
package net.ixleria.core

import java.nio.ByteBuffer

public object FfiConverterTypeAccountSummary: FfiConverterRustBuffer<AccountSummary> {
    override fun read(buf: ByteBuffer): AccountSummary {
        // Fields are read in the order that write emits them: id, name, address, path, active.
        // Changing either order breaks decoding.
        return AccountSummary(
            id = FfiConverterString.read(buf),
            name = FfiConverterString.read(buf),
            address = FfiConverterString.read(buf),
            path = FfiConverterString.read(buf),
            active = FfiConverterBoolean.read(buf),
        )
    }

    /**
     * Adds up per-field upper bounds, so the result can exceed the bytes actually written.
     */
    override fun allocationSize(value: AccountSummary): ULong = (
        FfiConverterString.allocationSize(value.id) +
        FfiConverterString.allocationSize(value.name) +
        FfiConverterString.allocationSize(value.address) +
        FfiConverterString.allocationSize(value.path) +
        FfiConverterBoolean.allocationSize(value.active)
    )

    override fun write(value: AccountSummary, buf: ByteBuffer) {
        FfiConverterString.write(value.id, buf)
        FfiConverterString.write(value.name, buf)
        FfiConverterString.write(value.address, buf)
        FfiConverterString.write(value.path, buf)
        FfiConverterBoolean.write(value.active, buf)
    }
}
