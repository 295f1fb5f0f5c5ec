package net.ixleria.core

// Marker for building an object with no native handle behind it (for fakes).
object NoPointer
