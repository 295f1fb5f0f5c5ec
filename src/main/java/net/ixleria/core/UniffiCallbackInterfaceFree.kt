/*
 * JNA callback that native code invokes with a single Long handle.
 */
package net.ixleria.core

internal interface UniffiCallbackInterfaceFree : com.sun.jna.Callback {
    public fun callback(`handle`: Long, )
}
