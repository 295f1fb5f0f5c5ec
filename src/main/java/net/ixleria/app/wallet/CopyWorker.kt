package net.ixleria.app.wallet

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Periodic copy-trading pass, used when the foreground [CopyService] could not start; any failure
 * asks WorkManager to retry.
 */
class CopyWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        try {
            CopyRunner.tick(applicationContext)
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
}
