/*
 * JNA structure laid out as handle and then a free callback, in that field order; UniffiByValue
 * passes it by value, and uniffiSetValue copies both fields from another instance.
 */
package net.ixleria.core

import com.sun.jna.Structure

@kotlin.OptIn(kotlin.ExperimentalStdlibApi::class)
@Structure.FieldOrder("handle", "free")
internal open class UniffiForeignFuture(
    @JvmField internal var `handle`: Long = 0.toLong(),
    @JvmField internal var `free`: UniffiForeignFutureFree? = null,
) : Structure() {
    class UniffiByValue(
        `handle`: Long = 0.toLong(),
        `free`: UniffiForeignFutureFree? = null,
    ): UniffiForeignFuture(`handle`,`free`,), Structure.ByValue

   internal fun uniffiSetValue(other: UniffiForeignFuture) {
        `handle` = other.`handle`
        `free` = other.`free`
    }

}
