package net.ixleria.core

// Turns the error buffer of a CALL_ERROR status into the exception to throw; it frees the buffer.
interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}
