package net.ixleria.app.ui

/** Loading state for an asynchronously loaded value. */
internal data class Async<T>(
    val loading: Boolean = false,
    val value: T? = null,
    val error: String? = null,
)
