/*
 * Carries an unsigned 64-bit result in a signed Long with the same bits and pairs it with its call
 * status in FieldOrder's order; the defaults are zero and a new status.
 */
package net.ixleria.core

import com.sun.jna.Structure

// Result of a foreign future, passed by value to UniffiForeignFutureCompleteU64.
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructU64(
    @JvmField var returnValue: Long = 0.toLong(),
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    /**
     * This form is passed by value, not as a pointer.
     */
    internal class UniffiByValue(
        returnValue: Long = 0.toLong(),
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructU64(returnValue, callStatus), Structure.ByValue
}
