/*
 * Keeps this install's push registration on the server in step with the user's setting and the
 * notification permission. Each public entry point queues its work on one single-thread executor,
 * so the jobs run one at a time in call order, and any exception is swallowed. sync fetches the
 * Firebase token and hands it to deliverToken, which subscribes to the topics and posts. When push
 * is off or not allowed, both fall back to unregister. The token and registered flag in
 * AppSettings record the last successful post.
 */
package net.ixleria.app.wallet

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object PushSync {
  const val ENDPOINT = "https://ixleria.example/api/push/register.php"

  private val worker = Executors.newSingleThreadExecutor()
  private val topics = listOf("release", "news", "alerts")

  fun scheduleStart(context: Context) {
    val app = context.applicationContext

    worker.execute {
      runCatching { sync(app, false) }
    }
  }

  fun onToken(context: Context, token: String) {
    val app = context.applicationContext

    worker.execute {
      runCatching { deliverToken(app, token, true) }
    }
  }

  /**
   * The setting is saved before the sync is queued, so that sync reads the new value.
   */
  fun setEnabled(context: Context, enabled: Boolean) {
    AppSettings(context).pushEnabled = enabled

    val app = context.applicationContext

    worker.execute {
      runCatching { sync(app, true) }
    }
  }

  fun allowed(context: Context): Boolean {
    val enabled = AppSettings(context).pushEnabled

    if (!enabled) {
      return false
    }

    // Below Android 13 there is no runtime notification permission, so the setting alone decides.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return true
    }

    return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
  }

  private fun sync(context: Context, force: Boolean) {
    val settings = AppSettings(context)

    if (!settings.pushEnabled || !allowed(context)) {
      unregister(context, settings)
      return
    }

    val token = Tasks.await(FirebaseMessaging.getInstance().token, 15, TimeUnit.SECONDS)
    deliverToken(context, token, force)
  }

  private fun deliverToken(context: Context, token: String, force: Boolean) {
    val settings = AppSettings(context)

    if (!settings.pushEnabled || !allowed(context)) {
      unregister(context, settings)
      return
    }

    topics.forEach { topic ->
      Tasks.await(FirebaseMessaging.getInstance().subscribeToTopic(topic), 15, TimeUnit.SECONDS)
    }

    // If the token is already stored and registered and force is false, nothing is posted; onToken
    // and setEnabled pass force true, so they always post again.
    val changed = token != settings.pushToken || !settings.pushRegistered
    if (!force && !changed) {
      return
    }

    val old = settings.pushToken

    // A replaced token is first posted as disabled, and the result of that post is ignored.
    if (old.isNotBlank() && old != token) {
      post(context, old, false)
    }

    // Stored state changes only after a 2xx reply, so a failed post is tried again on the next
    // sync.
    if (!post(context, token, true)) {
      return
    }

    settings.pushToken = token
    settings.pushRegistered = true
    SecureLog.log("push", "registered")
  }

  private fun unregister(context: Context, settings: AppSettings) {
    topics.forEach { topic ->
      runCatching {
        Tasks.await(FirebaseMessaging.getInstance().unsubscribeFromTopic(topic), 15, TimeUnit.SECONDS)
      }
    }

    val token = settings.pushToken

    // There is nothing to tell the server if no token was stored or it was never registered.
    if (token.isBlank() || !settings.pushRegistered) {
      return
    }

    if (!post(context, token, false)) {
      return
    }

    settings.pushRegistered = false
    SecureLog.log("push", "unregistered")
  }

  private fun post(context: Context, token: String, enabled: Boolean): Boolean {
    val app = context.packageManager.getPackageInfo(context.packageName, 0)
    val body = PushMessage.registrationJson(token, app.longVersionCode.toInt(), enabled)
    val c = URL(ENDPOINT).openConnection() as HttpURLConnection

    c.requestMethod = "POST"
    // Redirects are not followed, so a 3xx reply counts as a failure.
    c.instanceFollowRedirects = false
    c.connectTimeout = 15000
    c.readTimeout = 15000
    c.setRequestProperty("Content-Type", "application/json")
    c.doOutput = true
    c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

    val code = c.responseCode
    c.disconnect()

    return code in 200..299
  }
}
