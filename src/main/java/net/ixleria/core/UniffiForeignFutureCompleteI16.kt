/*
 * JNA callback that takes a callbackData Long and a by-value I16 result structure.
 */
package net.ixleria.core

internal interface UniffiForeignFutureCompleteI16 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructI16.UniffiByValue, )
}
