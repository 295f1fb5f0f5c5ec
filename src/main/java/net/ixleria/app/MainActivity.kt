package net.ixleria.app

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import java.net.URLEncoder
import net.ixleria.app.ui.ShareSheet
import net.ixleria.app.ui.VibeApp
import net.ixleria.app.wallet.AlertLogic
import net.ixleria.app.wallet.AppRoutes
import net.ixleria.app.wallet.CrashReport
import net.ixleria.app.wallet.MwaHub
import net.ixleria.app.wallet.PushSync
import net.ixleria.app.wallet.SignalSync
import net.ixleria.app.wallet.SiteNotes
import net.ixleria.app.wallet.WalletModel

/** Hosts the Compose UI ([VibeApp]) and routes incoming intents to [WalletModel]. */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before super.onCreate per the core-splashscreen contract.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Disable JNA's bundled native loading.
        System.setProperty("jna.nosys", "true")
        System.setProperty("jna.nounpack", "true")
        enableEdgeToEdge()
        SignalSync.schedule(this)
        // Crash logging.
        CrashReport.install(this)
        PushSync.scheduleStart(this)
        setContent { VibeApp(ViewModelProvider(this)[WalletModel::class.java]) }
        deliver(intent)
    }

    // Answer to the permission prompt raised by [SiteNotes].
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == SiteNotes.PERM_CODE) {
            SiteNotes.onResult(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
        }
    }

    // Back in the activity, so the share sheet is no longer showing.
    override fun onResume() {
        super.onResume()
        ShareSheet.showing = false
    }

    // Keep getIntent() current and route the new intent.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        deliver(intent)
    }

    /** Routes an incoming intent (shared text, notification extras, wallet-adapter requests,
     *  deep links) to the model; the first kind that matches is handled and the rest skipped. */
    private fun deliver(intent: Intent?) {
        val m = ViewModelProvider(this)[WalletModel::class.java]
        if (intent?.action == Intent.ACTION_SEND) {
            // Shared text: only a mint address becomes a watch; anything else is discarded.
            val mint = AlertLogic.mintIn(intent.getStringExtra(Intent.EXTRA_TEXT))
            if (mint != null) m.watchFromPage(mint, "", 10.0, 0.0)
            return
        }
        intent?.getStringExtra("vibe_dca")?.takeIf { it.isNotBlank() }?.let {
            m.reviewDca(it)
            return
        }
        intent?.getStringExtra("vibe_revoke")?.takeIf { it.isNotBlank() }?.let {
            val parts = it.split("|")
            if (parts.size == 3) m.reviewRevoke(parts[0], parts[1], parts[2])
            return
        }
        // Notification tap: open the pushed URL for the known kinds.
        intent?.getStringExtra("vibe_push_kind")?.let { kind ->
            when (kind) {
                "news", "alert", "release" -> {
                    m.openFromPush(kind, intent.getStringExtra("vibe_push_url"))
                    return
                }
            }
        }
        intent?.getStringExtra("vibe_open_url")?.takeIf { it.isNotBlank() }?.let {
            m.openRoute(AppRoutes.parse("https://wallet-app.example/app/open?u=" + URLEncoder.encode(it, "UTF-8")))
            return
        }
        // Wallet-adapter requests count only when MwaActivity sent them, with its token.
        val fromWallet = intent?.getStringExtra("mwa_token") == MwaHub.token
        // Wallet-adapter sign request carrying all payloads in one batch.
        if (fromWallet && intent?.getBooleanExtra("mwa_sign", false) == true) {
            val origin = intent.getStringExtra("mwa_origin").orEmpty()
            val method = intent.getStringExtra("mwa_method").orEmpty()
            val payloads = intent.getStringArrayListExtra("mwa_payloads").orEmpty()
            m.beginExternalSign(method, payloads, origin)
            return
        }
        // Wallet-adapter connect request: ask the user to approve the origin.
        intent?.getStringExtra("mwa_connect")?.takeIf { it.isNotBlank() && fromWallet }?.let {
            m.askConnect(
                requestId = "mwa",
                origin = it,
                name = intent.getStringExtra("mwa_name"),
                icon = intent.getStringExtra("mwa_icon"),
                unverified = intent.getBooleanExtra("mwa_unverified", true),
            )
            return
        }
        // Any other deep link, except solana-wallet URIs.
        intent?.data?.let { if (it.scheme != "solana-wallet") m.openRoute(AppRoutes.parse(it.toString())) }
    }
}
