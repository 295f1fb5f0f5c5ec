package net.ixleria.app.wallet

import net.ixleria.app.ui.VibeLook

/**
 * Apply a site theme to the live model: look, balance hiding, dust threshold and PnL visibility.
 * A positive dust threshold also turns dust hiding on.
 */
internal fun WalletModel.applySiteTheme(next: VibeLook, dust: Int, pnl: Boolean) {
    look = next
    hideBalance = next.hideBalances; settings.hideBalance = next.hideBalances
    dustUsd = dust; showPnl = pnl
    // A zero or negative threshold leaves dust hiding as it was; nothing here turns it off.
    if (dust > 0) { dustOff = true; settings.dustOff = true }
}
