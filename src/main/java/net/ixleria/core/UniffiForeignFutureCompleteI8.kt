/*
 * JNA callback that takes a callbackData Long and a by-value I8 result structure.
 */
package net.ixleria.core

internal interface UniffiForeignFutureCompleteI8 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructI8.UniffiByValue, )
}
