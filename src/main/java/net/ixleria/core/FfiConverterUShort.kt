/*
 * Carries an unsigned 16-bit value in a signed Short, which takes two bytes inside a buffer; lift
 * and lower keep the same bits, so -1 lifts back to 65535u.
 */
package net.ixleria.core

import java.nio.ByteBuffer

// Bits are reinterpreted, as for FfiConverterUInt: 65535u lowers to -1.
public object FfiConverterUShort : FfiConverter<UShort, Short> {
    override fun lift(value: Short): UShort = value.toUShort()

    override fun read(buf: ByteBuffer): UShort = lift(buf.getShort())

    override fun lower(value: UShort): Short = value.toShort()

    override fun allocationSize(value: UShort) = 2UL

    override fun write(value: UShort, buf: ByteBuffer) {
        buf.putShort(value.toShort())
    }
}
