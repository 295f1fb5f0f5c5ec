package net.ixleria.core

import java.nio.ByteBuffer

/**
 * Serializes CoreException as a four-byte variant tag followed by that variant's fields. Tag 1
 * means Refused, which carries one reason string.
 */
public object FfiConverterTypeCoreError : FfiConverterRustBuffer<CoreException> {
    override fun read(buf: ByteBuffer): CoreException {
        // Tags other than 1 throw a RuntimeException rather than producing an error value.
        return when(buf.getInt()) {
            1 -> CoreException.Refused(
                FfiConverterString.read(buf),
            )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: CoreException): ULong {
        // The extra 4 makes room for the tag. A 10-character reason reserves 4 + 30 + 4 = 38
        // bytes.
        return when(value) {
            is CoreException.Refused -> (
                FfiConverterString.allocationSize(value.reason) +
                4UL
            )
        }
    }

    override fun write(value: CoreException, buf: ByteBuffer) {
        when(value) {
            is CoreException.Refused -> {
                buf.putInt(1)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }

}
