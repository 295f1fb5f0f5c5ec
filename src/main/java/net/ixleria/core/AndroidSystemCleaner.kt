/*
 * Registers cleanup tasks with the platform's shared cleaner, which runs a task once its object
 * becomes unreachable; calling clean() on the returned Cleanable runs the task earlier, and a task
 * runs at most once.
 */
package net.ixleria.core

import android.os.Build
import androidx.annotation.RequiresApi

// The platform's shared cleaner thread (android.system.SystemCleaner, API 33 and up).
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
internal class AndroidSystemCleaner : UniffiCleaner {
    private val cleaner = android.system.SystemCleaner.cleaner()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        cleaner.register(value, cleanUpTask).let { c ->
            object : UniffiCleaner.Cleanable {
                override fun clean() = c.clean()
            }
        }
}
