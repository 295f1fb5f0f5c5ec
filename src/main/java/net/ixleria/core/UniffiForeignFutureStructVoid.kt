/*
 * Mirrors for JNA a native struct holding only a call status; UniffiByValue lets it cross native
 * calls by value.
 */
package net.ixleria.core

import com.sun.jna.Structure

@Structure.FieldOrder("callStatus")
internal open class UniffiForeignFutureStructVoid(
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    internal class UniffiByValue(
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructVoid(callStatus), Structure.ByValue
    internal fun uniffiSetValue(other: UniffiForeignFutureStructVoid) {
        // This shares other's status object rather than copying its fields.
        callStatus = other.callStatus
    }
}
