/*
 * JNA callback that takes a callbackData Long and a by-value I64 result structure.
 */
package net.ixleria.core

internal interface UniffiForeignFutureCompleteI64 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructI64.UniffiByValue, )
}
