/*
 * Passes portfolio JSON to the web responder, if one is set, marked successful.
 */
package net.ixleria.app.wallet

fun sendPortfolioResponse(model: WalletModel, requestId: String, json: String) {
    model.webResponder?.invoke(requestId, true, json)
}
