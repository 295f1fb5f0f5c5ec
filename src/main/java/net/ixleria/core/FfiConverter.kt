package net.ixleria.core

import java.nio.ByteBuffer

/**
 * Converts between a Kotlin type and the type that crosses the FFI: lift/lower for direct
 * arguments and results, read/write/allocationSize for values inside a RustBuffer.
 */
public interface FfiConverter<KotlinType, FfiType> {
    fun lift(value: FfiType): KotlinType

    fun lower(value: KotlinType): FfiType

    fun read(buf: ByteBuffer): KotlinType

    fun allocationSize(value: KotlinType): ULong

    fun write(value: KotlinType, buf: ByteBuffer)
}
