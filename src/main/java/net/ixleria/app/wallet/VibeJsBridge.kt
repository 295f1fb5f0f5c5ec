/*
 * Exposes two calls to page JavaScript in a WebView and forwards each to a callback the host
 * supplies. The page's request id is passed through unchanged.
 */
package net.ixleria.app.wallet

import android.webkit.JavascriptInterface

class VibeJsBridge(
    private val onPublicKey: (requestId: String) -> Unit,
    private val onSign: (txB64: String, requestId: String) -> Unit
) {
    @JavascriptInterface fun getPublicKey(requestId: String) = onPublicKey(requestId)
    @JavascriptInterface fun requestSignTransaction(txB64: String, requestId: String) =
        onSign(txB64, requestId)
}
