package net.ixleria.app.push

import android.app.Activity
import android.content.Context
import net.ixleria.app.wallet.AppSettings
import net.ixleria.app.wallet.PushSync
import net.ixleria.app.wallet.SiteNotes

/**
 * The UI's entry to push. Registration is per device ([PushSync]), so the wallet's addresses only
 * decide whether there is anything to enrol; [SiteNotes] asks Android for the permission.
 */
object VibePushHost {
    /** After an unlock: syncs the push registration, fetching a token only when [allowMint] is set. */
    fun enrollAllAddresses(context: Context, addresses: List<String>, allowMint: Boolean) {
        if (addresses.isNotEmpty() && allowMint) PushSync.scheduleStart(context)
    }

    /** Asks for the notification permission and turns push on or off to match the answer; without
     *  [allowMint] a grant is only saved, and the next sync registers. */
    fun reconcile(activity: Activity, allowMint: Boolean) {
        SiteNotes.request(activity, true) { state ->
            val granted = state == "granted"
            if (granted && !allowMint) AppSettings(activity).pushEnabled = true
            else PushSync.setEnabled(activity, granted)
        }
    }
}
