package net.ixleria.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.WalletModel

// The contacts, activity and check screens read wallet state from the model
// and pass callbacks to their body composables.
@Composable fun ContactsScreen(model: WalletModel) = ContactsBody(model.contactRows, { c -> model.saveContact(c) }, { n -> model.deleteContact(n) }, { model.back() }, { n -> model.presentSend(n) })
/**
 * The URL goes into webStartUrl before switching to Screen.Web, so the web screen opens on the
 * tapped row's link.
 */
@Composable fun ActivityScreen(model: WalletModel) = TxBody(model.txRows, { u -> model.webStartUrl = u; model.screen = Screen.Web }, { model.back() })
/**
 * The watch and coin-page callbacks do nothing while checkMint is blank. The copy notice shows
 * only the mint's first four characters.
 */
@Composable fun CheckScreen(model: WalletModel, context: Context = LocalContext.current) = CheckBody(model.checkQuery, { model.checkQuery = it }, model.checkTitle, model.checkBody, model.checkScore, model.checkWarn, { model.lookupToken() }, { if (model.checkMint.isNotBlank()) model.watchFromPage(model.checkMint, "", 10.0, 0.0) }, { model.screen = Screen.Web }, { model.openDca(model.checkMint, model.checkTitle) }, { model.accountPush = null; model.message = model.checkMint },
        { copyClearing(context, model.checkMint, "contract"); model.message = "Copied " + model.checkMint.take(4) },
        { if (model.checkMint.isNotBlank()) { model.webStartUrl = "https://coins.example/coin.html?ca=" + model.checkMint + "&app=1"; model.screen = Screen.Web } },
        { model.back() })
