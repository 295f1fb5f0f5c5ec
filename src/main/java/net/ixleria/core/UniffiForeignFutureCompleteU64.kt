/*
 * JNA callback that takes a callbackData Long and a by-value U64 result structure.
 */
package net.ixleria.core

internal interface UniffiForeignFutureCompleteU64 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructU64.UniffiByValue, )
}
