/*
 * Shows Firebase data messages as notifications that open MainActivity. Registration tokens go to
 * PushSync. Each message is filtered by its type and by whether the user allows pushes, then shown
 * on a single lazily created channel.
 */
package net.ixleria.app.wallet

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.compose.ui.graphics.toArgb
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import net.ixleria.app.MainActivity
import net.ixleria.app.R

class VibePush : FirebaseMessagingService() {

    /**
     * Firebase calls this whenever the registration token changes, and PushSync receives each new
     * one.
     */
    override fun onNewToken(token: String) {
        PushSync.onToken(this, token)
    }

    /**
     * Only the data map is read. A message is dropped unless both PushMessage accepts its type and
     * PushSync allows it. A blank title falls back to the app name, and the url goes through
     * PushMessage.page.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val kind = data["type"].orEmpty()
        if (!PushMessage.accepts(kind) || !PushSync.allowed(this)) return
        val title = data["title"]?.takeIf { it.isNotBlank() } ?: "Vibe Wallet"
        val body = data["body"].orEmpty()
        val url = PushMessage.page(data["url"])
        show(kind, title, body, url)
    }

    private fun show(kind: String, title: String, body: String, url: String?) {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // The channel is created on first use only, and later notifications reuse it.
        if (manager.getNotificationChannel(PushMessage.CHANNEL_ID) == null) {
            NotificationChannel(
                PushMessage.CHANNEL_ID,
                PushMessage.CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Releases, alerts, and news from Vibe"
                manager.createNotificationChannel(this)
            }
        }
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new one. A
        // release message never carries a URL extra.
        val open = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_KIND, kind)
            if (kind != "release" && url != null) putExtra(EXTRA_URL, url)
        }
        val flag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The request code differs for distinct notifications, so their extras stay separate. A
        // matching code instead overwrites the older extras because of FLAG_UPDATE_CURRENT.
        val intent = PendingIntent.getActivity(
            this,
            (kind + title + url.orEmpty()).hashCode(),
            open,
            flag
        )
        val note = Notification.Builder(this, PushMessage.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setColor(ThemeStore(this).read().accent.toArgb())
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(intent)
            .build()
        // The id is derived from kind, title and body, so an identical repeat replaces the earlier
        // notification instead of adding a second one.
        manager.notify((kind + title + body).hashCode(), note)
    }

    companion object {
        const val EXTRA_KIND = "vibe_push_kind"
        const val EXTRA_URL = "vibe_push_url"
    }
}
