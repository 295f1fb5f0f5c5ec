package net.ixleria.app.ui

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import net.ixleria.app.wallet.WalletModel

/** Inner popup clicks also route through the one App popup sink. */
internal class PopupRequestClient(
    private val view: WebView,
    private val model: WalletModel,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(child: WebView, request: WebResourceRequest): Boolean {
        // A request without a URL is swallowed rather than loaded in the popup.
        val target = request.url ?: return true
        // The parent view is passed, not the popup child. Returning true means the popup WebView
        // never loads anything itself.
        openPopup(view, target, model)
        return true
    }
}
