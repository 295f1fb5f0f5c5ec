/*
 * Passes a Double through unchanged when it is a direct argument; inside a RustBuffer it takes
 * eight bytes, in the big-endian order that the RustBuffer views set.
 */
package net.ixleria.core

import java.nio.ByteBuffer

public object FfiConverterDouble : FfiConverter<Double, Double> {
    override fun lift(value: Double): Double = value

    override fun read(buf: ByteBuffer): Double = buf.getDouble()

    override fun lower(value: Double): Double = value

    override fun allocationSize(value: Double) = 8UL

    override fun write(value: Double, buf: ByteBuffer) {
        buf.putDouble(value)
    }
}
