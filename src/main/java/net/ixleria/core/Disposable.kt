package net.ixleria.core

// Objects holding a native handle; destroy() releases it.
interface Disposable {
    fun destroy()
}
