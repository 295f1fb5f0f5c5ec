/*
 * Drives the wallet UI under Robolectric through UiProbe to check account sign-in, remembered
 * sign-in for page messages, the X login round trip through the browser, page sharing, deep links
 * and wallet-adapter requests. Each test builds a fresh UiProbe, usually creates a wallet, then
 * acts through taps, page posts or intents, and waits on the model's fields before it asserts. New
 * intents reach the running activity through newIntent, which calls the protected
 * Activity.onNewIntent by reflection. The wallet-adapter test starts an MwaActivity on one
 * association and forwards each intent it starts, picked out by its extra, to the main activity.
 */
package net.ixleria.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.solana.mobilewalletadapter.walletlib.scenario.AuthorizeRequest
import com.solana.mobilewalletadapter.walletlib.scenario.AuthorizedAccount
import com.solana.mobilewalletadapter.walletlib.scenario.LocalScenario
import com.solana.mobilewalletadapter.walletlib.scenario.ScenarioRequest
import com.solana.mobilewalletadapter.walletlib.scenario.SignAndSendTransactionsRequest
import com.solana.mobilewalletadapter.walletlib.scenario.SignMessagesRequest
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.HexFormat
import kotlin.random.Random
import net.ixleria.app.wallet.AccountLink
import net.ixleria.app.wallet.AccountSync
import net.ixleria.app.wallet.Base58
import net.ixleria.app.wallet.MwaActivity
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.airdropSignature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Account sign-in, remembered sign-ins, X login, share, deep links and wallet-adapter dApps. */
@RunWith(RobolectricTestRunner::class)
class DappJobsTest {
    /**
     * Mint put on the watchlist before sign-in; the first test then expects it among the
     * favourites that AccountSync.me returns for the session token.
     */
    private val usdc = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v"


    /**
     * onNewIntent is protected and declared on Activity, so it is looked up there and made
     * accessible before it is invoked on the probe's activity. The probe is then idled so the
     * caller's checks run after the intent has been handled.
     */
    private fun newIntent(ui: UiProbe, intent: Intent) {
        Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(ui.activity, intent)
        ui.idle()
    }

    @Test
    fun settingsSignInLinksTheAccountAndSyncsFavourites() {
        val ui = UiProbe()
        ui.newWallet()
        val m = ui.model
        m.settings.setWatchlist(setOf(usdc))
        m.openVaultSettings()
        ui.click("Sign in with this wallet")
        // The wait makes sure the "Sign in to Vibe" approval is pending before signAfterBiometric
        // is called.
        ui.waitFor("the sign-in approval") { m.approval?.title == "Sign in to Vibe" }
        m.signAfterBiometric()
        ui.waitFor("the sign-in") { m.message == "Signed in. Favorites synced." }
        // The watchlist set before sign-in must now be among the account's favourites, read back
        // with the token the sign-in stored in settings.
        assertTrue(AccountSync.me(m.settings.vibeToken).contains(usdc))
        // Service text is read with every JSON escape undone.
        assertEquals("C:\\new https://x.example/a\tb \u00e9", AccountLink.errorOf("""{"error":"C:\\new https:\/\/x.example\/a\tb \u00e9"}"""))
    }

    @Test
    fun rememberedSignInMessagesSignWithoutTheSheet() {
        val ui = UiProbe()
        ui.newWallet()
        val m = ui.model
        val site = "https://ixleria.net"
        // The site is connected first, so the later sign requests come from a connected page.
        ui.post("c1", "connect", "{}", site)
        m.approveConnect()
        // The text is laid out as a sign-in message for the site's host and this wallet's own
        // address, with a nonce and an expiry.
        val text = "ixleria.net wants you to sign in with your Solana account:\n${m.address}\n\nNonce: n0nce42\nExpiration Time: 2031-01-01T00:00:00Z"
        // The JSON is built as a string, so the newlines in the message are escaped by hand.
        val sign = """{"encoding":"utf8","message":"${text.replace("\n", "\\n")}","page":"$site/","caller":""}"""
        ui.post("s1", "signMessage", sign, site)
        ui.waitFor("the sheet") { m.approval != null }
        // Tick "Always allow…" (the one checkbox on the sheet), then approve once it arms.
        ui.nodes().single { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!()
        ui.waitFor("Approve to arm") { ui.has("Approve") }
        ui.click("Approve")
        // signInAuto is already on once Approve is tapped with the box ticked, before any
        // signature is made.
        assertTrue(m.signInAuto)
        m.signAfterBiometric()
        // The reply's second slot is true once the first message is signed.
        assertTrue(ui.reply("s1").getBoolean(1))
        // The same message from the same site is signed again with no sheet: approval stays null
        // and the reply carries a 64-byte signature, the size of an Ed25519 signature.
        ui.post("s2", "signMessage", sign, site)
        assertNull(m.approval)
        assertEquals(64, Base64.getDecoder().decode(ui.reply("s2").getString(2)).size)
    }

    @Test
    fun xLoginLeavesForTheBrowserAndTheCallbackComesBackToThePage() {
        val ui = UiProbe()
        ui.newWallet()
        // The WebView must exist before its client can be asked about URLs.
        ui.waitFor("the page") { WebNav.view != null }
        val start = "https://appsite.example/api/auth/x/start?next=%2F"
        // A minimal main-frame GET with a user gesture, built so the WebView client can be called
        // directly with any URL.
        fun topFrame(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // An outside link that no installed app opens leaves the page as it is.
        shadowOf(ui.activity.application).checkActivities(true)
        assertTrue(shadowOf(WebNav.view).webViewClient.shouldOverrideUrlLoading(WebNav.view, topFrame("https://news.example/story")))
        // Turned off again so the login start is recorded as a started activity instead of
        // failing.
        shadowOf(ui.activity.application).checkActivities(false)
        // The login start URL is also kept out of the WebView and handed to the browser as an
        // ACTION_VIEW of that exact URL.
        assertTrue(shadowOf(WebNav.view).webViewClient.shouldOverrideUrlLoading(WebNav.view, topFrame(start)))
        val browser = shadowOf(ui.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to start, browser.action to browser.dataString)
        // The browser returns through the callback link; the site reads it in the WebView.
        val callback = "https://appsite.example/api/auth/x/callback?xauth=ok&ticket=t-1"
        // The callback reaches the running activity as a view intent, and the wait expects that
        // same URL to be loaded in the existing WebView.
        newIntent(ui, Intent(Intent.ACTION_VIEW, Uri.parse(callback)))
        ui.waitFor("the callback page") { shadowOf(WebNav.view).lastLoadedUrl == callback }
    }

    @Test
    fun pageShareSendsItsImageThroughTheFileProvider() {
        val ui = UiProbe()
        ui.newWallet()
        val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
        // The image goes in as a data URL in the share's files list.
        ui.post("sh1", "share", """{"title":"My bag","text":"Look","url":"https://appsite.example/","files":["data:image/png;base64,$png"]}""")
        // Other activities may have been started first, so the queue is drained until the chooser
        // appears; first throws if none does.
        val chooser = generateSequence { shadowOf(ui.activity).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The image is handed on as a content URI from the app's file provider authority, typed
        // image/png, not as the data URL.
        assertEquals("image/png" to "net.ixleria.app.files", send.type to uri.authority)
        // The text extra is the text and the url joined by a newline; the title is not part of it.
        assertEquals("Look\nhttps://appsite.example/", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun openLinkWaitsForTheUnlockAndForeignLinksSayWhy() {
        // A first probe creates the wallet with a known password, so the second probe, launched by
        // the deep link, starts on the lock screen.
        UiProbe().newWallet("deep-link-pass")
        val page = "https://appsite.example/wallet.html?app=1"
        // The page URL travels URL-encoded in the link's u parameter.
        val ui = UiProbe(Intent(Intent.ACTION_VIEW, Uri.parse("ixleria://app/open?u=" + URLEncoder.encode(page, "UTF-8"))))
        assertEquals(Screen.Lock, ui.model.screen)
        ui.type("", "deep-link-pass")
        ui.click("Unlock")
        // The link waits out the lock: only after Unlock does the screen become Web, with the
        // decoded page as its start URL.
        ui.waitFor("the linked page") { ui.model.screen == Screen.Web && ui.model.webStartUrl == page }
        // A plain https link to another host is refused, and the reason is kept in the model and
        // shown on screen.
        newIntent(ui, Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/claim")))
        assertEquals("That link is not allowed", ui.model.message)
        assertTrue(ui.has("That link is not allowed"))
    }

    @Test
    fun walletAdapterDappConnectsThroughTheSheetAndGetsAMessageSigned() {
        val ui = UiProbe()
        ui.newWallet()
        // The association value t47 ties this launch to LocalScenario.forAssociation inside send.
        val uri = Uri.parse("solana-wallet:/v1/associate/local?association=t47&port=4747")
        val mwa = Robolectric.buildActivity(MwaActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup().get()
        val dapp = Uri.parse("https://app.example")
        // The dApp's request reaches MainActivity as the intent MwaActivity starts.
        fun <T : ScenarioRequest> send(request: T, extra: String): T {
            LocalScenario.forAssociation("t47").send(request)
            var handed: Intent? = null
            ui.waitFor("the hand-off") { handed = generateSequence { shadowOf(mwa).nextStartedActivity }.firstOrNull { it.hasExtra(extra) }; handed != null }
            newIntent(ui, handed!!)
            return request
        }
        // The same extras from any other sender ask nothing of the user.
        newIntent(ui, Intent().putExtra("mwa_sign", true).putExtra("mwa_origin", "$dapp").putExtra("mwa_method", "signMessage")
            .putStringArrayListExtra("mwa_payloads", arrayListOf("aGk=")))
        newIntent(ui, Intent().putExtra("mwa_connect", "$dapp").putExtra("mwa_unverified", false))
        assertTrue(ui.model.approval == null && ui.model.connectRequest == null)
        // Tapping Connect completes the authorize answer with exactly one account, whose key must
        // encode to this wallet's address.
        val auth = send(AuthorizeRequest(dapp, null, "Dapp", "solana:mainnet", null), "mwa_connect")
        assertTrue(ui.has("Connect this app?"))
        ui.click("Connect")
        val pub = ((auth.answer.get() as Array<*>).single() as AuthorizedAccount).publicKey
        assertEquals(ui.model.address, Base58.encode(pub))
        // Each item of a batch gets its own sheet and approval.
        fun approveAll(count: Int, title: String) = repeat(count) { i ->
            ui.waitFor("item ${i + 1}") { ui.model.approval?.batchIndex == i && !ui.model.busy }
            if (i > 0) assertTrue(ui.has("$title ${i + 1} of $count"))
            ui.waitFor("Approve to arm") { ui.has("Approve") }
            ui.click("Approve")
            ui.model.signAfterBiometric()
        }
        val msgs = arrayOf("hello from the dapp".toByteArray(), "and a second line".toByteArray())
        val sign = send(SignMessagesRequest(dapp, null, "Dapp", "solana:mainnet", msgs), "mwa_sign")
        approveAll(2, "Message")
        ui.waitFor("the signed answer") { sign.answer.isDone }
        // The fixed hex bytes are put in front of the raw key from the authorize answer to form an
        // X509EncodedKeySpec for the JDK's Ed25519 verifier.
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(HexFormat.of().parseHex("302a300506032b6570032100") + pub))
        val sigs = (sign.answer.get() as Array<*>).map { it as ByteArray }
        assertEquals(2, sigs.size)
        // Signatures come back in message order, so each is verified against the message at the
        // same position.
        msgs.zip(sigs).forEach { (msg, sig) -> assertTrue(Signature.getInstance("Ed25519").run { initVerify(key); update(msg); verify(sig) }) }

        // The wallet is funded before the transfers are built.
        ui.model.airdropSignature()
        // Two random 32-byte keys serve as fresh recipients, each starting with no balance.
        val to = List(2) { Base58.encode(Random.nextBytes(32)) }
        val blockhash = ui.model.rpc.getLatestBlockhash()
        // Both transfers use the same latest blockhash and the session's own transfer builder,
        // then go to the dApp request as raw bytes.
        val txs = to.map { Base64.getDecoder().decode(ui.model.session!!.buildSolTransfer(it, 10_000_000uL, blockhash)) }
        val sent = send(SignAndSendTransactionsRequest(dapp, null, "Dapp", "solana:mainnet", txs.toTypedArray()), "mwa_sign")
        approveAll(2, "Transaction")
        ui.waitFor("the sent answer") { sent.answer.isDone }
        assertEquals(2, (sent.answer.get() as Array<*>).size)
        // As the recipients start empty, each balance must equal the amount sent.
        to.forEach { assertEquals(10_000_000L, ui.model.rpc.getBalance(it)) }
    }
}
