/*
 * JNA callback that takes a callbackData Long and a by-value U8 result structure.
 */
package net.ixleria.core

internal interface UniffiForeignFutureCompleteU8 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructU8.UniffiByValue, )
}
