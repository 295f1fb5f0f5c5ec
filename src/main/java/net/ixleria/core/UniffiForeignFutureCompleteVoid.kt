/*
 * JNA callback that takes a callbackData Long and a by-value Void result structure.
 */
package net.ixleria.core

internal interface UniffiForeignFutureCompleteVoid : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructVoid.UniffiByValue, )
}
