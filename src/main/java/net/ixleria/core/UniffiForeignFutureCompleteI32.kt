/*
 * JNA callback that takes a callbackData Long and a by-value I32 result structure.
 */
package net.ixleria.core

internal interface UniffiForeignFutureCompleteI32 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructI32.UniffiByValue, )
}
