package net.ixleria.core

// The cleaner JNA ships, available on the JVM and every Android version.
internal class UniffiJnaCleaner : UniffiCleaner {
    private val cleaner = com.sun.jna.internal.Cleaner.getCleaner()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        cleaner.register(value, cleanUpTask).let { c ->
            object : UniffiCleaner.Cleanable {
                override fun clean() = c.clean()
            }
        }
}
