/*
 * Pairs a native pointer result with its call status, laid out in the order FieldOrder gives; the
 * defaults are a null pointer and a new status whose code is 0.
 */
package net.ixleria.core

import com.sun.jna.Pointer
import com.sun.jna.Structure

// Result of a foreign future, passed by value to UniffiForeignFutureCompletePointer.
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructPointer(
    @JvmField var returnValue: Pointer? = null,
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    /**
     * This form is passed by value, not as a pointer.
     */
    internal class UniffiByValue(
        returnValue: Pointer? = null,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructPointer(returnValue, callStatus), Structure.ByValue
}
