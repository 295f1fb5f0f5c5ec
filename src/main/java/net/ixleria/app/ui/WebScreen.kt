package net.ixleria.app.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.ByteArrayInputStream
import net.ixleria.app.BuildConfig
import net.ixleria.app.wallet.OriginPolicy
import net.ixleria.app.wallet.Recents
import net.ixleria.app.wallet.SiteNotes
import net.ixleria.app.wallet.VibeBridge
import net.ixleria.app.wallet.WalletActions
import net.ixleria.app.wallet.WalletModel
import net.ixleria.app.wallet.XLogin
import org.json.JSONObject

/**
 * The site host. Keyed on webGeneration, so every resume, dock tap or auto-connect change opens a
 * fresh WebView on webStartUrl carrying the page script for the address exposed at that moment.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
@Composable
fun WebScreen(model: WalletModel, modifier: Modifier) = key(model.webGeneration) {
    val context = LocalContext.current
    val refresh = remember { SwipeRefreshLayout(context) }
    val web = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.setSupportMultipleWindows(true)
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.userAgentString = XLogin.userAgent(settings.userAgentString.orEmpty(), BuildConfig.VERSION_NAME)
            val key = VibeBridge.exposedKey(model.autoConnectOn, !model.sessionLocked, model.address, fromMwa = false)
            webViewClient = WebPageClient(context, model, refresh, VibeBridge.pageScript(key))
            webChromeClient = PopupChromeClient(model)
            addJavascriptInterface(PageBridge(this, model), "vibeNative")
            refresh.addView(this)
            refresh.setOnRefreshListener { reload() }
            // Pull to refresh only while the page reports it is scrolled to the top.
            refresh.setOnChildScrollUpCallback { _, _ -> !model.webAtTop }
        }
    }
    DisposableEffect(web) {
        WebNav.view = web
        model.webResponder = { id, ok, payload ->
            web.evaluateJavascript("window.__vibeResolve(${JSONObject.quote(id)}, $ok, ${JSONObject.quote(payload)})", null)
        }
        model.webLoading = true
        model.webStartUrl?.let(web::loadUrl)
        WebDisposeEffect(model)
    }
    // Theme and account pushes wait for the page to finish, then run in it once.
    LaunchedEffect(model.themePush, model.accountPush, model.webLoading) {
        if (model.webLoading) return@LaunchedEffect
        listOfNotNull(model.themePush, model.accountPush).forEach { web.evaluateJavascript(it, null) }
        model.themePush = null; model.accountPush = null
    }
    Column(modifier) {
        model.webError?.let {
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(it, color = Danger, modifier = Modifier.weight(1f))
                TextButton({ model.resumeSite() }) { Text("Retry") }
            }
        }
        AndroidView({ refresh }, Modifier.fillMaxSize())
    }
}

/** `window.vibeNative`: the scripts post here from the WebView's bridge thread; calls run on the main thread. */
private class PageBridge(private val view: WebView, private val model: WalletModel) {
    @JavascriptInterface
    fun postMessage(json: String) {
        view.post { pageCall(view, model, json) }
    }
}

/**
 * One `{v,id,method,params,origin}` call from the page. A branch that yields text answers at once
 * through `window.__vibeResolve`; one that yields null answers later through the model's
 * webResponder (connect, signing, scan, portfolio, permission) or not at all (scroll, haptics).
 */
internal fun pageCall(view: WebView, model: WalletModel, json: String) {
    val call = runCatching { JSONObject(json) }.getOrNull() ?: return
    val id = call.optString("id")
    val origin = call.optString("origin")
    val method = call.optString("method")
    val p = call.optJSONObject("params") ?: JSONObject()
    val ctx = view.context
    val reply = { ok: Boolean, payload: String -> model.webResponder?.invoke(id, ok, payload) }
    when (method) {
        "connect" -> { model.askConnect(id, origin); null }
        // The grant stays; sites are disconnected from Settings.
        "disconnect" -> ""
        "signTransaction", "signAndSendTransaction" ->
            { model.askWebSign(method, listOf(p.optString("transaction")).filter { it.isNotBlank() }, id, origin); null }
        "signAllTransactions" -> {
            val txs = p.optJSONArray("transactions")
            model.askWebSign(method, List(txs?.length() ?: 0) { txs!!.optString(it) }, id, origin); null
        }
        "signMessage" -> {
            model.askWebMessage(p.optString("encoding"), p.optString("message"), id, origin, p.optString("page"), p.optString("caller")); null
        }
        "signInMessage" -> { model.askSignInMessage(p.optString("message"), id, origin); null }
        "scanQr" -> { model.beginScan(id); null }
        "portfolio" -> { model.portfolio(id); null }
        "notifyPermission" -> {
            val activity = ctx as? Activity
            if (activity == null) SiteNotes.state(ctx) else { SiteNotes.request(activity, p.optBoolean("prompt")) { reply(true, it) }; null }
        }
        "portfolioSnapshot" -> model.portfolioSnapshot()
        "getRecentRecipients" -> Recents.json(model.recentRecipients())
        "getTheme" -> model.themePayload()
        "setTheme" -> { model.applySiteTheme(p); "" }
        "lock" -> { model.lock(); "" }
        "openSettings" -> { model.openVaultSettings(); "" }
        "openCopyTrading" -> { model.openCopyTrading(); "" }
        "alert" -> {
            val below = p.optDouble("below", 0.0)
            if (below > 0) model.watchBelow(p.optString("mint"), below)
            else model.watchFromPage(p.optString("mint"), "", 0.0, p.optDouble("above", 0.0))
            ""
        }
        "watch" -> {
            model.watchFromPage(p.optString("mint"), p.optString("symbol"), p.optDouble("percent", 0.0), p.optDouble("target", 0.0)); ""
        }
        "noteSwap" -> { model.noteSwapMint(p.optString("mint")); "" }
        "dca" -> { model.openDca(p.optString("mint"), p.optString("symbol")); "" }
        "copyCall" -> { model.copyCall(id, p.optString("callId")); null }
        "request" -> { model.openRequest(); "" }
        "openReceive" -> { model.openReceiveFromPage(); "" }
        // The fee gate applies to Send; Reclaim counts its empty accounts on its own screen.
        "openSend" -> {
            WalletActions.tap(method, model.balanceLamports, 0)?.message?.let { model.message = it } ?: model.openSendFromPage(); ""
        }
        "openReclaim" -> { model.openReclaimFromPage(); "" }
        "share" -> {
            // The chooser is a trip to the background that must not lock the vault.
            model.suppressAutoLock = true
            ShareSheet.present(ctx, p.optString("title"), p.optString("text"), p.optString("url"), p.optJSONArray("files")); ""
        }
        "shareReceive" -> { shareReceive(ctx, model.address); "" }
        "clipboard" -> { copyClearing(ctx, p.optString("text"), "Vibe"); "" }
        "notify" -> { SiteNotes.show(ctx, p.optString("title"), p.optString("body"), p.optString("url")); "" }
        "atTop" -> { model.webAtTop = p.optBoolean("atTop", true); null }
        "haptic" -> { VibeFeel.play(view, p.optString("kind")); null }
        else -> { reply(false, "unsupported"); null }
    }?.let { reply(true, it) }
}

/** X sign-in leaves the WebView for a browser tab. */
fun openX(context: Context, model: WalletModel, url: String) {
    if (!XLogin.launch(context, url)) model.message = "Couldn't open the browser for X sign-in."
}

/** Where a popup's navigations go: X sign-in to the browser, allowed pages into the opener, other links out. */
fun openPopup(view: WebView, target: Uri, model: WalletModel) {
    val url = target.toString()
    if (XLogin.opensInBrowser(url)) return openX(view.context, model, url)
    when (OriginPolicy.decide(url, true)) {
        OriginPolicy.Decision.Allow -> view.loadUrl(url)
        OriginPolicy.Decision.External -> runCatching { view.context.startActivity(Intent(Intent.ACTION_VIEW, target)) }
        OriginPolicy.Decision.Block -> {}
    }
}

/** Whether the active network reaches the internet. */
fun netOnline(context: Context): Boolean {
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
    return cm.getNetworkCapabilities(cm.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}

/** An empty refusal for a request the policy does not allow. */
fun blocked(): WebResourceResponse =
    WebResourceResponse("text/plain", "utf-8", 403, "Blocked", emptyMap(), ByteArrayInputStream(ByteArray(0)))
