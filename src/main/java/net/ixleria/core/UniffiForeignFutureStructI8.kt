/*
 * Pairs a signed one-byte result with its call status, laid out in the order FieldOrder gives; the
 * defaults are a zero byte and a new status whose code is 0.
 */
package net.ixleria.core

import com.sun.jna.Structure

// Result of a foreign future, passed by value to UniffiForeignFutureCompleteI8.
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructI8(
    @JvmField var returnValue: Byte = 0.toByte(),
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    /**
     * This form is passed by value, not as a pointer.
     */
    internal class UniffiByValue(
        returnValue: Byte = 0.toByte(),
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructI8(returnValue, callStatus), Structure.ByValue
}
