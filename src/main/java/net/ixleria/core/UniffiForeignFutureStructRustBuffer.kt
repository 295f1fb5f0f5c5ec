/*
 * Pairs a RustBuffer result with its call status, laid out in the order FieldOrder gives; the
 * defaults are an empty RustBuffer (null data, zero capacity and length) and a new status whose
 * code is 0.
 */
package net.ixleria.core

import com.sun.jna.Structure

// Result of a foreign future, passed by value to UniffiForeignFutureCompleteRustBuffer.
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructRustBuffer(
    @JvmField var returnValue: RustBuffer.ByValue = RustBuffer.ByValue(),
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    /**
     * This form is passed by value, not as a pointer.
     */
    internal class UniffiByValue(
        returnValue: RustBuffer.ByValue = RustBuffer.ByValue(),
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructRustBuffer(returnValue, callStatus), Structure.ByValue
}
