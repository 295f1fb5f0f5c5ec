/*
 * JNA callback that takes a callbackData Long and a by-value F32 result structure.
 */
package net.ixleria.core

internal interface UniffiForeignFutureCompleteF32 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructF32.UniffiByValue, )
}
