/*
 * Keeps a single copy-trading loop per service instance. Each start command posts the ongoing
 * notification again, but a new loop launches only when none is running, so repeated starts do not
 * double the passes. The loop and onDestroy share one scope, and cancelling that scope ends the
 * loop.
 */
package net.ixleria.app.wallet

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.ixleria.app.R

/**
 * Foreground service that runs a [CopyRunner] pass every minute while copy trading is armed, and
 * stops itself once [CopyRuntime.armed] turns false.
 */
class CopyService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "Copy trading", NotificationManager.IMPORTANCE_LOW),
        )
        startForeground(
            1,
            NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Copy trading is armed")
                .setContentText("Vibe copies calls within your limits.")
                .setOngoing(true)
                .build(),
        )
        // Repeat start commands reuse the running loop; only a finished or missing loop is
        // replaced.
        if (loop?.isActive != true) {
            loop = scope.launch {
                while (isActive && CopyRuntime.armed(this@CopyService)) {
                    // A failed pass is swallowed so one error does not end the loop; the next try
                    // comes a minute later.
                    runCatching { CopyRunner.tick(this@CopyService) }
                    delay(60_000L)
                }
                stopSelf()
            }
        }
        // Sticky, so the system recreates the service if it kills it.
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL = "vibe_copy"
    }
}
