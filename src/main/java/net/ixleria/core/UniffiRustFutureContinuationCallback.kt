package net.ixleria.core

/**
 * JNA callback passed to rust_future_poll_*, called with the callback data and a poll result.
 */
internal interface UniffiRustFutureContinuationCallback : com.sun.jna.Callback {
    public fun callback(`data`: Long, `pollResult`: Byte, )
}
