package net.ixleria.core

/**
 * The error the core declares. Refused carries the reason text the app shows and classifies (for
 * example "wrong password").
 */
sealed class CoreException(message: String) : Exception(message) {
    class Refused(val reason: String) : CoreException(reason)

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<CoreException> {
        override fun lift(error_buf: RustBuffer.ByValue): CoreException = FfiConverterTypeCoreError.lift(error_buf)
    }
}
