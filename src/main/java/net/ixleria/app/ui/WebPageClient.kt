package net.ixleria.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.util.Locale
import net.ixleria.app.wallet.HomeChrome
import net.ixleria.app.wallet.HomeLinks
import net.ixleria.app.wallet.MoreDock
import net.ixleria.app.wallet.OriginPolicy
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.WalletActions
import net.ixleria.app.wallet.WalletModel
import net.ixleria.app.wallet.XLogin

/** Marks the document as running inside the app. */
private const val MARK_APP_SCRIPT = """
      (function(){
        try {
          if (window.__vibeMarkApp) window.__vibeMarkApp();
          else {
            var root = document.documentElement;
            if (root) root.classList.add("vibe-app");
            if (root && (window.__VIBE_PUBKEY__ || window.__VIBE_BUILTIN__)) root.classList.add("vibe-builtin");
          }
          if (window.__vibeBuiltinCopy) window.__vibeBuiltinCopy();
        } catch (err) {}
      })();
    """

/**
 * WebViewClient for the wrapper: applies the origin policy, link rewrites and token links, hands
 * X login links to the browser and injects the app scripts into policy-allowed pages.
 */
internal class WebPageClient(
    private val context: Context,
    private val model: WalletModel,
    private val refresh: SwipeRefreshLayout,
    private val script: String,
) : WebViewClient() {
    // Host of the current top-level page, recorded by onPageStarted.
    private var pageHost: String? = null

    /** Top-frame navigations: apply the policy in Kotlin instead of trusting WebView. */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url ?: return true
        // Only top-frame links are rewritten.
        val requested = if (request.isForMainFrame) HomeLinks.rewrite(uri.toString()) else uri.toString()
        if (request.isForMainFrame && requested != uri.toString()) {
            // The original load is cancelled. The rewritten URL comes back through this method as
            // a new navigation.
            view.loadUrl(requested)
            return true
        }

        // X login links open in the browser; blocked explorers go nowhere.
        if (request.isForMainFrame && XLogin.opensInBrowser(uri.toString())) {
            openX(context, model, uri.toString())
            return true
        }
        if (request.isForMainFrame && HomeLinks.blockedExplorer(uri.toString())) return true
        // Token links open the native token sheet.
        request.takeIf { it.isForMainFrame }?.let { HomeLinks.tokenMint(uri.toString()) }?.let {
            model.openToken(it, Screen.Web)
            return true
        }

        return when (OriginPolicy.decide(uri.toString(), request.isForMainFrame)) {
            OriginPolicy.Decision.Allow -> false
            OriginPolicy.Decision.Block -> true
            OriginPolicy.Decision.External -> {
                // External subframe navigations are dropped without opening anything. Only a
                // top-frame navigation may start another app, and a link no app handles goes nowhere.
                if (request.isForMainFrame) runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                true
            }
        }
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val uri = request.url
        // A null URL or any scheme other than https (http, data and so on) is refused before any
        // policy check.
        if (uri?.scheme?.lowercase(Locale.ROOT) != "https") return blocked()
        val allowed =
            if (request.isForMainFrame) {
                OriginPolicy.decide(uri.toString(), true) == OriginPolicy.Decision.Allow
            } else {
                // Subresources are judged against the host of the current page, which
                // onPageStarted records, not against their own origin.
                OriginPolicy.subresourceOk(
                    pageHost,
                    uri.host,
                    uri.path,
                    request.requestHeaders?.get("Accept"),
                )
            }
        // Returning null lets WebView load the request normally.
        return if (allowed) null else blocked()
    }

    /** Remembers the page host and resets the loading state. */
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        // If the URL has no host or fails to parse, the previous host is kept. Subresource checks
        // then still have a page to compare against.
        pageHost = runCatching { Uri.parse(url).host }.getOrNull() ?: pageHost
        model.webAtTop = true
        model.webLoading = true
        model.webError = null
        // This mark also runs at page finish and on history updates. Repeating it is harmless,
        // because classList.add ignores classes already present.
        view.evaluateJavascript(MARK_APP_SCRIPT, null)
    }

    /** Marks the page and, on a policy origin, injects the app scripts. */
    override fun onPageFinished(view: WebView, url: String?) {
        model.webLoading = false
        model.webCanGoBack = view.canGoBack()
        refresh.isRefreshing = false
        model.noteWebUrl(url)
        view.evaluateJavascript(MARK_APP_SCRIPT, null)
        // The app scripts run only on origins the policy recognises. Other pages get the mark and
        // nothing else.
        if (OriginPolicy.originOf(url) != null) {
            view.evaluateJavascript(script, null)
            view.evaluateJavascript(AppTheme.colors(model.look), null)
            view.evaluateJavascript(AppTheme.chrome(), null)
            view.evaluateJavascript(ThemeGalleryPanel.script(), null)
            view.evaluateJavascript(WalletActions.hook(), null)
            view.evaluateJavascript(MoreDock.hook(), null)
            view.evaluateJavascript(HomeChrome.hook(), null)
            view.evaluateJavascript(AppPolish.hook(), null)
            // WebScroll guards itself with a window flag, so reinjecting it on every finish adds
            // no second listener.
            view.evaluateJavascript(WebScroll.script(), null)
            view.evaluateJavascript(
                VibeFeel.script(VibeFeel.motionAllowed(view.context, model.look.reducedMotion)),
                null,
            )
        }
    }

    /**
     * A main-frame failure shows the retry banner. Subresource failures are left alone.
     */
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame) {
            model.webLoading = false
            model.webError =
                if (!netOnline(context)) "No connection. The last page stays here until you retry."
                else "The page didn't load. Retry."
            refresh.isRefreshing = false
        }
    }

    /** A 5xx to the document is a site failure; 4xx keeps rendering as the site's own answer. */
    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        // A 4xx is left alone, so the site's own error page stays visible.
        if (request.isForMainFrame && errorResponse.statusCode >= 500) {
            model.webLoading = false
            model.webError = "The site returned ${errorResponse.statusCode}. Retry."
            refresh.isRefreshing = false
        }
    }

    /** A renderer that dies must not leave a dead surface: recover to the retry banner. */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        model.webLoading = false
        model.webError = "The page stopped. Retry to open it again."
        // Returning false here would crash the app along with the renderer.
        return true // Handled: never crash the host app with the WebView renderer.
    }

    /** Keeps back state and the noted URL current, rewriting links where needed. */
    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        model.webCanGoBack = view.canGoBack()

        val displayed = url?.let(HomeLinks::rewrite)
        // Noting is skipped for the pre-rewrite URL. The history update for the rewritten URL does
        // it instead.
        if (displayed != null && displayed != url) {
            view.loadUrl(displayed)
            return
        }

        model.noteWebUrl(url)
        view.evaluateJavascript(MARK_APP_SCRIPT, null)
    }
}
