/*
 * Answers window.open by building a fresh WebView with third-party cookies enabled and a
 * PopupRequestClient that routes its navigations, then returns it through the message's transport.
 */
package net.ixleria.app.ui

import android.os.Message
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import net.ixleria.app.wallet.WalletModel

/** window.open() gets a popup WebView whose navigations go to the App popup sink. */
internal class PopupChromeClient(private val model: WalletModel) : WebChromeClient() {
    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message,
    ): Boolean {
        // Without a WebViewTransport there is nothing to hand the popup to, so no window is
        // created.
        val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
        val popup = WebView(view.context)
        CookieManager.getInstance().setAcceptThirdPartyCookies(popup, true)
        popup.webViewClient = PopupRequestClient(view, model)
        transport.webView = popup
        // Sent only after transport.webView is set, because this message is what delivers the
        // popup back to the opener.
        resultMsg.sendToTarget()
        return true
    }
}
