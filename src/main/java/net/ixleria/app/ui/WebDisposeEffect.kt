package net.ixleria.app.ui

import androidx.compose.runtime.DisposableEffectResult
import net.ixleria.app.wallet.WalletModel

/** Detach module-level WebView handles when Compose disposes the host. */
internal class WebDisposeEffect(
    private val model: WalletModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Both handles are cleared so nothing keeps the disposed WebView reachable.
        model.webResponder = null
        WebNav.view = null
    }
}
