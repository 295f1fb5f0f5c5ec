package net.ixleria.app.wallet

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object CopyRuntime {

    private const val WORK = "vibe-copy"

    /**
     * Arms copy trading for [daysMs].
     *
     * Stores [password] as the copy grant and starts the foreground service,
     * falling back to periodic work when the service cannot be started.
     */
    fun arm(context: Context, password: CharArray, daysMs: Long = 7L * 24 * 60 * 60 * 1000) {
        // The grant is stored first, since a tick disarms as soon as it finds no grant.
        CopyGrant(context).save(password)
        val book = CopyBook(context)
        val now = System.currentTimeMillis()
        book.write(book.read().copy(armedUntil = now + daysMs, armed = true))
        // Periodic work is scheduled only when starting the foreground service throws.
        if (!startForeground(context)) scheduleFallback(context)
    }

    fun disarm(context: Context) {
        // The stored password is cleared before anything else.
        CopyGrant(context).clear()
        val book = CopyBook(context)
        // An armedUntil of 0 marks the book as disarmed; the armed flag is left as it is.
        book.write(book.read().copy(armedUntil = 0L))
        // Each stop runs on its own, so one failing does not skip the other.
        runCatching { context.stopService(Intent(context, CopyService::class.java)) }
        runCatching { WorkManager.getInstance(context).cancelUniqueWork(WORK) }
    }

    /** True only while both the clock and the grant say so — they can disagree. */
    fun armed(context: Context, now: Long = System.currentTimeMillis()): Boolean {
        val until = CopyBook(context).read().armedUntil
        // The grant can be gone while the time has not run out, so both are checked.
        return until > now && CopyGrant(context).exists() && !CopyRules.expired(now, until)
    }

    private fun startForeground(context: Context): Boolean =
        runCatching {
            ContextCompat.startForegroundService(context, Intent(context, CopyService::class.java))
            true
        }.getOrDefault(false)

    private fun scheduleFallback(context: Context) {
        val req = PeriodicWorkRequestBuilder<CopyWorker>(15, TimeUnit.MINUTES).build()
        // UPDATE keeps one named job and replaces its request when arming again.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE, req)
    }
}
