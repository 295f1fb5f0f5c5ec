/*
 * JNA callback that takes a callbackData Long and a by-value U16 result structure.
 */
package net.ixleria.core

internal interface UniffiForeignFutureCompleteU16 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructU16.UniffiByValue, )
}
