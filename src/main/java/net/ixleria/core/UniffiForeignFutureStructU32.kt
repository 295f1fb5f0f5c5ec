/*
 * Carries an unsigned 32-bit result in a signed Int with the same bits and pairs it with its call
 * status in FieldOrder's order; the defaults are zero and a new status.
 */
package net.ixleria.core

import com.sun.jna.Structure

// Result of a foreign future, passed by value to UniffiForeignFutureCompleteU32.
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructU32(
    @JvmField var returnValue: Int = 0,
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    /**
     * This form is passed by value, not as a pointer.
     */
    internal class UniffiByValue(
        returnValue: Int = 0,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructU32(returnValue, callStatus), Structure.ByValue
}
