package net.ixleria.app.wallet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * All values are milliseconds. Reaching the window exactly counts as idle: ms 60_000, last 10_000,
 * now 70_000 locks. A non-positive window always locks on background yet never reports idle.
 */
object AutoLock {
    /** The default idle timeout (5 minutes). */
    const val DEFAULT = 300_000L

    /** Limit of failed biometric attempts. Fixed (not user-settable). */
    const val BIO_FAIL_LIMIT = 5

    /** The explicit "lock immediately" selection. */
    const val IMMEDIATE = 0L

    /** The "Never" selection: a window no idle time reaches, so neither check ever locks. */
    const val NEVER = Long.MAX_VALUE

    private var timer: Job? = null

    /** Settings minutes to a window; any negative value is [NEVER]. */
    fun fromMinutes(minutes: Int): Long = if (minutes < 0) NEVER else minutes * 60_000L

    fun minutesLabel(ms: Long): String = "${ms / 60_000L} min"

    /** Runs [onLock] once [ms] has passed, replacing any running countdown. [IMMEDIATE] and [NEVER] arm none. */
    fun start(scope: CoroutineScope, ms: Long, onLock: () -> Unit) {
        stop()
        if (ms <= 0L || ms == NEVER) return
        timer = scope.launch { delay(ms); onLock() }
    }

    fun stop() {
        timer?.cancel()
        timer = null
    }

    /**
     * When a background transition must require the password. [IMMEDIATE] (or any non-positive
     * value) always locks; otherwise the session locks iff the user has been idle at least the
     * configured window.
     */
    fun locksOnBackground(
        ms: Long,
        lastInteraction: Long,
        now: Long,
    ): Boolean = ms <= 0L || now - lastInteraction >= ms

    /**
     * Whether the session has been idle at least the auto-lock window. Never true under
     * [IMMEDIATE].
     */
    fun idleExceeded(
        ms: Long,
        lastInteraction: Long,
        now: Long,
    ): Boolean = ms > 0L && now - lastInteraction >= ms

    /**
     * Whether a saved elapsed-realtime timestamp belongs to the current boot (it is set and not
     * later than the current elapsed time).
     */
    fun biometricThisBoot(
        savedElapsed: Long,
        nowElapsed: Long,
    ): Boolean = savedElapsed > 0L && nowElapsed >= savedElapsed

    /** The auto-lock choices surfaced in the settings. */
    val choices: List<Pair<Long, String>> =
        listOf(
            IMMEDIATE to "Immediately",
            60_000L to "1 min",
            300_000L to "5 min",
            900_000L to "15 min",
        )
}
