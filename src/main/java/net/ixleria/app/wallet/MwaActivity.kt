/*
 * Runs the wallet end of a Mobile Wallet Adapter session. onCreate parses the launching intent's
 * association URI and starts one Scenario. The scenario's callbacks are re-posted to the main
 * Handler before they read settings or complete requests. Authorize, reauthorize and sign requests
 * are filtered by parsed origin, by the connected-sites set and by AppRoutes.chainMatches against
 * the selected cluster. Requests that need consent put a completion lambda in MwaHub's single
 * onResult slot, then start MainActivity with extras and MwaHub.token. A terminal scenario event
 * finishes the activity, and onDestroy closes the scenario.
 */
package net.ixleria.app.wallet

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.solana.mobilewalletadapter.walletlib.association.AssociationUri
import com.solana.mobilewalletadapter.walletlib.authorization.AuthIssuerConfig
import com.solana.mobilewalletadapter.walletlib.protocol.MobileWalletAdapterConfig
import com.solana.mobilewalletadapter.walletlib.scenario.AuthorizeRequest
import com.solana.mobilewalletadapter.walletlib.scenario.AuthorizedAccount
import com.solana.mobilewalletadapter.walletlib.scenario.DeauthorizedEvent
import com.solana.mobilewalletadapter.walletlib.scenario.LocalScenario
import com.solana.mobilewalletadapter.walletlib.scenario.ReauthorizeRequest
import com.solana.mobilewalletadapter.walletlib.scenario.Scenario
import com.solana.mobilewalletadapter.walletlib.scenario.SignAndSendTransactionsRequest
import com.solana.mobilewalletadapter.walletlib.scenario.SignMessagesRequest
import com.solana.mobilewalletadapter.walletlib.scenario.SignTransactionsRequest
import net.ixleria.app.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/**
 * The MWA wallet side. An association URI drives one [Scenario]; its callbacks are
 * posted back to the main thread. Known sites on the selected cluster are served
 * directly, new connects and all signing requests are handed to [MainActivity] for
 * confirmation, and a chain not matching the selected cluster is refused.
 */
class MwaActivity : FragmentActivity() {

    /**
     * Set only in onCreate after a valid association URI; onDestroy closes and clears it.
     */
    private var scenario: Scenario? = null
    /**
     * Callbacks arrive on the scenario's own thread, so each one posts its work here and completes
     * requests on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Every check reads the cluster and connected sites current at the moment of the request, not
     * a snapshot taken at launch.
     */
    private val settings by lazy { AppSettings(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing intent, missing data or a URI that AssociationUri.parse rejects all yield
        // null, because runCatching swallows the exception.
        val uri = intent?.data?.let { runCatching { AssociationUri.parse(it) }.getOrNull() }
        if (uri == null) { finish(); return }
        // Advertises the three solana feature identifiers that the sign callbacks below handle.
        val config = MobileWalletAdapterConfig(
            8, 8,
            arrayOf<Any>("legacy", 0),
            0,
            arrayOf("solana:signTransactions", "solana:signAndSendTransaction", "solana:signMessages"),
        )
        // callbacks is declared further down, but property initializers run at construction,
        // before onCreate, so it is already set here.
        scenario = uri.createScenario(this, config, AuthIssuerConfig("Vibe Wallet"), callbacks)
        scenario?.startAsync()
    }

    override fun onDestroy() {
        // Closing before super.onDestroy ends the session even when the user, not a scenario
        // event, finished the activity.
        scenario?.close(); scenario = null
        super.onDestroy()
    }

    private val callbacks = object : LocalScenario.Callbacks {
        override fun onScenarioReady() {}
        override fun onScenarioServingClients() {}
        // finish() must run on the main thread, and any of these three terminal events ends the
        // activity.
        override fun onScenarioServingComplete() { main.post { finish() } }
        override fun onScenarioComplete() { main.post { finish() } }
        override fun onScenarioError() { main.post { finish() } }
        override fun onScenarioTeardownComplete() {}
        override fun onLowPowerAndNoConnection() {}

        override fun onDeauthorizedEvent(event: DeauthorizedEvent) {
            val origin = OriginPolicy.originOf(event.identityUri?.toString())
            // Revoking drops the origin from connected sites, so later reauthorize and sign
            // requests from it are declined; event.complete() runs even when no origin could be
            // parsed.
            main.post { if (origin != null) settings.revokeSite(origin); event.complete() }
        }

        override fun onAuthorizeRequest(request: AuthorizeRequest) {
            // The asset-links fetch is network I/O, so it runs here on the scenario's thread, not
            // on the main thread.
            val verified = identityVerified(request.identityUri)
            main.post {
                // Requests carrying a sign-in payload are declined before any other check.
                if (request.signInPayload != null) { request.completeWithDecline(); return@post }
                // Chain is checked before origin, so a wrong-cluster request gets the
                // cluster-not-supported answer rather than a plain decline.
                if (!AppRoutes.chainMatches(request.chain, settings.cluster)) {
                    request.completeWithClusterNotSupported(); return@post
                }
                val origin = OriginPolicy.originOf(request.identityUri?.toString())
                if (origin == null) { request.completeWithDecline(); return@post }
                // An origin that is already connected is authorized without a prompt.
                if (origin in settings.connectedSites()) {
                    request.completeWithAuthorize(arrayOf(account()), null, null, null); return@post
                }
                // Replaces whatever callback was pending in MwaHub's single slot, so only the most
                // recent prompt can be resolved through it.
                MwaHub.onResult = { approved, _ ->
                    if (approved) request.completeWithAuthorize(arrayOf(account()), null, null, null)
                    else request.completeWithDecline()
                }
                // The verified flag, computed off the main thread, is sent inverted as
                // EXTRA_UNVERIFIED. The display name falls back to the origin.
                openMain(
                    Intent(this@MwaActivity, MainActivity::class.java)
                        .putExtra(EXTRA_CONNECT, origin)
                        .putExtra(EXTRA_NAME, request.identityName ?: origin)
                        .putExtra(EXTRA_ICON, iconUrl(request.identityUri, request.iconRelativeUri))
                        .putExtra(EXTRA_UNVERIFIED, !verified)
                )
                // the hub completes the callback on approve/cancel
            }
        }

        override fun onReauthorizeRequest(request: ReauthorizeRequest) {
            // Reauthorization never prompts: it succeeds only for a parseable origin that is still
            // connected and whose chain matches the current cluster.
            main.post {
                val origin = OriginPolicy.originOf(request.identityUri?.toString())
                if (origin != null && origin in settings.connectedSites() &&
                    AppRoutes.chainMatches(request.chain, settings.cluster)
                ) request.completeWithReauthorize() else request.completeWithDecline()
            }
        }

        // All three sign callbacks share handoff. They differ in the method name sent to
        // MainActivity and in how the returned blobs complete the request: signed payloads here
        // and for messages, signatures for sign-and-send.
        override fun onSignTransactionsRequest(request: SignTransactionsRequest) {
            main.post {
                handoff(request.chain, request.identityUri, request.payloads, "signTransaction") { approved, blobs ->
                    if (approved) request.completeWithSignedPayloads(blobs.toTypedArray()) else request.completeWithDecline()
                }
            }
        }

        override fun onSignMessagesRequest(request: SignMessagesRequest) {
            main.post {
                handoff(request.chain, request.identityUri, request.payloads, "signMessage") { approved, blobs ->
                    if (approved) request.completeWithSignedPayloads(blobs.toTypedArray()) else request.completeWithDecline()
                }
            }
        }

        override fun onSignAndSendTransactionsRequest(request: SignAndSendTransactionsRequest) {
            main.post {
                handoff(request.chain, request.identityUri, request.payloads, "signAndSendTransaction") { approved, blobs ->
                    if (approved) request.completeWithSignatures(blobs.toTypedArray()) else request.completeWithDecline()
                }
            }
        }
    }

    /** Hands a request from a connected origin on the selected cluster to [MainActivity]
     *  for confirmation; anything else is declined right away. */
    private fun handoff(
        chain: String, identity: Uri?, payloads: Array<ByteArray>, method: String,
        onResult: (Boolean, List<ByteArray>) -> Unit,
    ) {
        // Uses the same gate as reauthorize, so a site must have connected before it can ask for
        // signatures. A refusal calls onResult(false, emptyList()) at once, which the callers turn
        // into a decline.
        val origin = OriginPolicy.originOf(identity?.toString())
        val cluster = settings.cluster
        if (origin == null || origin !in settings.connectedSites() ||
            !AppRoutes.chainMatches(chain, cluster)
        ) { onResult(false, emptyList()); return }
        // Set before startActivity so the callback is in place before MainActivity can resolve it.
        MwaHub.onResult = onResult
        openMain(
            Intent(this, MainActivity::class.java)
                .putExtra(EXTRA_SIGN, true)
                .putExtra(EXTRA_ORIGIN, origin)
                .putExtra(EXTRA_METHOD, method)
                // payloads travel as Base64 strings
                .putStringArrayListExtra(
                    EXTRA_PAYLOADS,
                    ArrayList(payloads.map { Base64.getEncoder().encodeToString(it) }),
                )
        )
    }

    private fun openMain(intent: Intent) {
        // NEW_TASK lets the intent start MainActivity in a task of its own. SINGLE_TOP sends it to
        // an instance already on top through onNewIntent rather than creating a second one.
        startActivity(intent.putExtra(EXTRA_TOKEN, MwaHub.token).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    /**
     * The reported chain follows the current cluster: "devnet" maps to solana:devnet and any other
     * value to solana:mainnet.
     */
    private fun account() = AuthorizedAccount(
        MwaHub.publicKey ?: ByteArray(32), "Vibe Wallet", null,
        arrayOf(if (settings.cluster == "devnet") "solana:devnet" else "solana:mainnet"), null,
    )

    /** Fetches the host's Digital Asset Links file over https and checks it with [AssetLinks]. */
    private fun identityVerified(uri: Uri?): Boolean {
        if (uri == null) return false
        // The host is lowercased and a trailing dot trimmed, e.g. Example.COM. becomes
        // example.com; a null URI, a missing host or a non-https scheme counts as unverified.
        val host = uri.host?.lowercase()?.trimEnd('.') ?: return false
        if (uri.scheme?.lowercase() != "https") return false
        return if (host !in OriginPolicy.allowedHosts && uri.userInfo != null) false
        else runCatching {
            // The file is fetched from the normalized host alone, ignoring the identity URI's path
            // and port.
            val payload = (URL("https://$host/.well-known/assetlinks.json").openConnection() as? HttpURLConnection)
                ?.run {
                    // Redirects are not followed, so a 3xx answer falls outside 200..299 and
                    // yields false.
                    instanceFollowRedirects = false
                    // Connect and read limits of 8 seconds each bound how long the scenario thread
                    // waits on the fetch.
                    connectTimeout = 8_000
                    readTimeout = 8_000
                    if (responseCode !in 200..299) return@runCatching false
                    inputStream.bufferedReader().use { it.readText() }
                } ?: return@runCatching false
            // Any exception thrown in the block, from connecting through verification, is mapped
            // to false by getOrElse.
            AssetLinks.verifies(payload, host)
        }.getOrElse { false }
    }

    private fun iconUrl(identity: Uri?, relative: Uri?): String? {
        if (relative == null) return null
        if (relative.scheme?.lowercase() == "https") return relative.toString()
        if (identity == null) return null
        return runCatching { identity.buildUpon().path(relative.path).query(null).build().toString() }.getOrNull()
    }

    /**
     * Intent extra keys read by MainActivity: EXTRA_CONNECT marks a connect prompt and EXTRA_SIGN
     * a signing prompt.
     */
    companion object {
        const val EXTRA_CONNECT = "mwa_connect"
        const val EXTRA_SIGN = "mwa_sign"
        const val EXTRA_ORIGIN = "mwa_origin"
        const val EXTRA_METHOD = "mwa_method"
        const val EXTRA_PAYLOADS = "mwa_payloads"
        const val EXTRA_NAME = "mwa_name"
        const val EXTRA_ICON = "mwa_icon"
        const val EXTRA_UNVERIFIED = "mwa_unverified"
        const val EXTRA_TOKEN = "mwa_token"
    }
}
