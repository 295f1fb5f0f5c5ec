/*
 * JNA callback that takes a callbackData Long and a by-value Pointer result structure.
 */
package net.ixleria.core

internal interface UniffiForeignFutureCompletePointer : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructPointer.UniffiByValue, )
}
