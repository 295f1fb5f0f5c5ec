/*
 * JNA callback that takes a callbackData Long and a by-value RustBuffer result structure.
 */
package net.ixleria.core

internal interface UniffiForeignFutureCompleteRustBuffer : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructRustBuffer.UniffiByValue, )
}
