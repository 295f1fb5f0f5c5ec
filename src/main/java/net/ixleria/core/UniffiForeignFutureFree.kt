/*
 * JNA callback that takes a handle; UniffiForeignFuture holds one in its free field.
 */
package net.ixleria.core

internal interface UniffiForeignFutureFree : com.sun.jna.Callback {
    public fun callback(`handle`: Long, )
}
