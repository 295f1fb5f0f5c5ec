/*
 * Pairs a signed 64-bit Long result with its call status, laid out in the order FieldOrder gives;
 * the defaults are zero and a new status whose code is 0.
 */
package net.ixleria.core

import com.sun.jna.Structure

// Result of a foreign future, passed by value to UniffiForeignFutureCompleteI64.
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructI64(
    @JvmField var returnValue: Long = 0.toLong(),
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    /**
     * This form is passed by value, not as a pointer.
     */
    internal class UniffiByValue(
        returnValue: Long = 0.toLong(),
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructI64(returnValue, callStatus), Structure.ByValue
}
