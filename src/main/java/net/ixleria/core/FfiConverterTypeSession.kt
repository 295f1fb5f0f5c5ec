package net.ixleria.core

import com.sun.jna.Pointer

import java.nio.ByteBuffer

object FfiConverterTypeSession: FfiConverter<Session, Pointer> {
    override fun lower(value: Session): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): Session = Session(value)

    override fun read(buf: ByteBuffer): Session {
        // The Long integer read at the current offset represents a pointer
        return lift(Pointer(buf.getLong()))
    }

    /**
     * A pointer is always stored as a Long, so it takes 8 bytes even where native pointers are
     * smaller.
     */
    override fun allocationSize(value: Session) = 8UL

    override fun write(value: Session, buf: ByteBuffer) {
        // The Long integer written at the current offset represents a pointer
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
