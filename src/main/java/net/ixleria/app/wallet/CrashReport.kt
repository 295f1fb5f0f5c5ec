package net.ixleria.app.wallet

import android.app.Activity

/**
 * Opt-in crash logging: with crash_opt_in on at start, the diagnostics log is kept on disk and an
 * uncaught crash is written to it, redacted, for Settings "Copy diagnostics". The previous handler
 * still runs.
 */
object CrashReport {
    fun install(activity: Activity) {
        if (!AppSettings(activity).crashOptIn) return
        runCatching { SecureLog.attach(activity.filesDir) }
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            SecureLog.log("crash", "${error.javaClass.name}: ${error.message.orEmpty()} at ${error.stackTrace.firstOrNull()}")
            previous?.uncaughtException(thread, error)
        }
    }
}
