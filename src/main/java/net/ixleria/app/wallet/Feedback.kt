package net.ixleria.app.wallet

import android.content.Context
import android.os.Build

/** The prefilled body of a beta feedback message: app and device versions, no wallet data. */
object Feedback {
    fun text(context: Context): String {
        val app = context.packageManager.getPackageInfo(context.packageName, 0)
        return "Vibe Wallet ${app.versionName} (${app.longVersionCode})\n" +
            "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}\n\n" +
            "What happened:\n"
    }
}
