/*
 * JNA callback that takes a callbackData Long and a by-value U32 result structure.
 */
package net.ixleria.core

internal interface UniffiForeignFutureCompleteU32 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructU32.UniffiByValue, )
}
