/*
 * Runs one SignalSync.refresh pass with its flag set to true under WorkManager, and turns a thrown
 * Exception into a retry rather than a failure.
 */
package net.ixleria.app.wallet

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Background signal refresh; any failure asks WorkManager to retry.
 */
class SignalWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        try {
            SignalSync.refresh(applicationContext, true)
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
}
