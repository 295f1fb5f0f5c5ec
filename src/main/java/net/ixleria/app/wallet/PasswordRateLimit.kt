/*
 * Tracks consecutive failed password attempts and a lock deadline in milliseconds. Callers report
 * outcomes with onFailure or onSuccess, and query remainingMs using the same clock.
 */
package net.ixleria.app.wallet

class PasswordRateLimit(
    var failures: Int = 0,
    var lockedUntilMs: Long = 0,
) {
    // A lock further out than the longest backoff is treated as expired.
    fun remainingMs(now: Long): Long {
        val remaining = lockedUntilMs - now
        return if (remaining > 5_000L) 0L else remaining.coerceAtLeast(0L)
    }

    fun onFailure(now: Long) {
        failures++
        val backoff = backoffMs(failures)
        // Example: a third failure at now=1000 locks until 3000. The first two failures clear any
        // lock.
        lockedUntilMs = if (backoff == 0L) 0L else now + backoff
    }

    fun onSuccess() {
        failures = 0
        lockedUntilMs = 0L
    }

    companion object {
        fun backoffMs(failures: Int): Long = when {
            failures <= 2 -> 0L
            failures == 3 -> 2_000L
            failures == 4 -> 5_000L
            else -> 5_000L
        }
    }
}
