package net.ixleria.core

// Used for calls that declare no error type: any CALL_ERROR is reported as an internal error.
internal object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    /**
     * The buffer is freed unread, because there is no error type to lift it into.
     */
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
