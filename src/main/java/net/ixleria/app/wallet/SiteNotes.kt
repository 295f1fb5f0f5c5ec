/*
 * Posts local notifications on one shared channel and manages the notification permission on
 * Android 13 and later. request stores a callback in pending before asking the system, and the
 * permission result has to be handed to onResult, which clears pending and runs that callback
 * once. show and showRevoke each make sure the channel exists and build an intent back to
 * MainActivity carrying their own extra. They wrap it in an immutable pending intent whose request
 * code is derived from the content, so different notifications keep separate intents.
 */
package net.ixleria.app.wallet

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import net.ixleria.app.MainActivity
import net.ixleria.app.R

/**
 * Local notifications for site calls and token approval revokes.
 */
object SiteNotes {
    const val CHANNEL = "vibe_calls"
    const val EXTRA_URL = "vibe_open_url"
    const val EXTRA_REVOKE = "vibe_revoke"

    /**
     * Request code passed to requestPermissions, so the result of this particular request can be
     * told apart.
     */
    const val PERM_CODE = 4101

    /** Callback for the pending permission request, run once by [onResult]. */
    var pending: ((Boolean) -> Unit)? = null

    /**
     * Only ever returns "granted" or "default"; below Android 13 there is no runtime permission,
     * so it counts as granted, and "denied" comes only through request's callback.
     */
    fun state(context: Context): String =
        when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> "granted"
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED -> "default"
            else -> "granted"
        }

    /** Asks for the permission only when [prompt] is set and it isn't granted yet. */
    fun request(
        activity: Activity,
        prompt: Boolean,
        done: (String) -> Unit,
    ) {
        val current = state(activity)
        // Answers at once without prompting when prompt is false, the permission is already held
        // or the OS is older than Android 13; done then receives the current state.
        if (!prompt || current == "granted" || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return done(current)
        // A second request before the first result arrives replaces this callback, so the earlier
        // done is never called.
        pending = { granted -> done(if (granted) "granted" else "denied") }
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            PERM_CODE,
        )
    }

    fun onResult(granted: Boolean) {
        val callback = pending
        // Cleared before invoking, so a callback that starts a new request keeps its fresh
        // pending, and a repeated result does nothing.
        pending = null
        callback?.invoke(granted)
    }

    /**
     * A call notification; tapping it opens the app at the rewritten page URL, if there is one.
     */
    fun show(
        context: Context,
        title: String,
        body: String,
        url: String,
    ) {
        // On Android 13 and later the notification is dropped silently unless the permission is
        // held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && state(context) != "granted") return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        ensureChannel(manager)
        val intent =
            Intent(context, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The URL extra is added only when OriginPolicy.pageUrl accepts the URL and
        // HomeLinks.rewrite yields a value; otherwise a tap opens MainActivity without a page.
        OriginPolicy.pageUrl(url)?.let { HomeLinks.rewrite(it) }?.let { intent.putExtra(EXTRA_URL, it) }
        // The request code is the hash of title plus url, so different pages keep separate
        // intents, and FLAG_UPDATE_CURRENT refreshes the extras when the same pair comes again.
        val pending =
            PendingIntent.getActivity(
                context,
                (title + url).hashCode(),
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        // The stored theme is read on every post to tint the notification with its accent colour.
        val notification =
            Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setColor(ThemeStore(context).read().accent.toArgb())
                .setContentTitle(title.ifBlank { "Vibe" })
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build()
        // The ID is the hash of title plus body, so the same text posted again replaces the
        // earlier notification instead of stacking.
        manager.notify((title + body).hashCode(), notification)
    }

    /** Nudge to revoke a delegate approval. Carries account, mint and program as the hand-off extra;
     *  the shown text is fixed. One per delegated account. */
    fun showRevoke(
        context: Context,
        mint: String,
        account: String,
        program: String,
    ) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        ensureChannel(manager)
        // Account, mint and program are packed into one string joined by "|", in that order.
        val intent =
            Intent(context, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_REVOKE, "$account|$mint|$program")
        // The request code comes from account plus mint, so each token of an account gets its own
        // intent.
        val pending =
            PendingIntent.getActivity(
                context,
                (account + mint).hashCode(),
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        val notification =
            Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setColor(ThemeStore(context).read().accent.toArgb())
                .setContentTitle("Token approval")
                .setContentText("A delegate can move this token. Tap to review a revoke.")
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build()
        // The ID uses only the account, so a newer revoke notice for that account replaces the
        // older one.
        manager.notify(account.hashCode(), notification)
    }

    private fun ensureChannel(manager: NotificationManager) {
        // The channel is created on first use; later calls find it and skip creation.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "Vibe calls", NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = "VibeMan call alerts while this app is open" },
            )
        }
    }
}
