package net.ixleria.core

// A failure of the binding itself (panic, unknown status, bad handle), not a declared error.
class InternalException(message: String) : Exception(message)
