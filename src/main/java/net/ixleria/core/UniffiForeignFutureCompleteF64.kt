/*
 * JNA callback that takes a callbackData Long and a by-value F64 result structure.
 */
package net.ixleria.core

internal interface UniffiForeignFutureCompleteF64 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructF64.UniffiByValue, )
}
