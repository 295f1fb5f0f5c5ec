/*
 * Compose screens for the wallet's secondary pages: connected sites, wallets, profit and loss,
 * contacts, activity and token check. Each page is split into a stateless Body composable that
 * takes plain values and callbacks, and a Screen composable that reads those values from
 * WalletModel and wires the callbacks to its methods. Every body draws inside DeskPage, which
 * supplies the back button, the title and a scrolling column, and text inputs go through Field.
 * Form text stays in remembered local state inside a body until a button checks it and hands it to
 * a callback.
 */
package net.ixleria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.ixleria.app.wallet.SiteSession
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import net.ixleria.app.wallet.BasisKind
import net.ixleria.app.wallet.PnlRow
import net.ixleria.app.wallet.Contact
import net.ixleria.app.wallet.TxEntry
import net.ixleria.app.wallet.TxLog
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import java.text.DateFormat
import java.util.Date
import net.ixleria.app.wallet.CopyRuntime
import net.ixleria.app.wallet.WalletModel
import net.ixleria.app.wallet.PnlBasis
import android.content.Context
import net.ixleria.app.wallet.Screen
import androidx.compose.foundation.shape.CircleShape

/**
 * Connected-sites page: an optional card for the standing sign-in grant, one card per site with a
 * per-origin disconnect, a disconnect-all button and the copy-trading auto-sign status. Times on
 * site cards are epoch milliseconds rendered through stamp.
 */
@Composable
fun SitesBody(
    sites: List<SiteSession>,
    copyArmed: Boolean,
    copyWallet: String,
    signInAuto: Boolean,
    onRevoke: (String) -> Unit,
    onRevokeAll: () -> Unit,
    onStopCopy: () -> Unit,
    onRevokeSignIn: () -> Unit,
    onBack: () -> Unit,
) {
    DeskPage("Connected sites", onBack) {
        Text(
            "A revoked site has to ask again before it can see this wallet. " +
                "Transactions always ask.",
            color = muted,
        )
        // Standing grant that lets sign-in messages through without a prompt.
        if (signInAuto) {
            Column(
                Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(16.dp))
                    .background(panel).padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("https://home.example", color = paper, fontWeight = FontWeight.Bold)
                Text(
                    "Sign-in messages are allowed without a prompt. Swaps and sends still ask.",
                    color = muted, fontSize = 13.sp,
                )
                TextButton(onClick = onRevokeSignIn) { Text("Stop allowing sign-ins") }
            }
        }
        // An empty list shows only this notice, and the disconnect-all button below is hidden as
        // well.
        if (sites.isEmpty()) {
            Text("No connected sites.", modifier = Modifier.padding(top = 12.dp), color = muted)
        }
        sites.forEach { site ->
            Column(
                Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(16.dp))
                    .background(panel).padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(site.origin, color = paper, fontWeight = FontWeight.Bold)
                // grantedAt and lastUsed go to stamp, which reads them as milliseconds since the
                // epoch.
                Text("Connected ${stamp(site.grantedAt)}", color = muted, fontSize = 13.sp)
                Text("Last used ${stamp(site.lastUsed)}", color = muted, fontSize = 13.sp)
                Text(
                    site.wallet.ifBlank { "Wallet not recorded" },
                    color = muted, fontSize = 13.sp,
                )
                TextButton(onClick = { onRevoke(site.origin) }) {
                    Text("Disconnect")
                }
            }
        }
        // Disconnect-all is offered only when at least one site card was drawn.
        if (sites.isNotEmpty()) {
            TextButton(onClick = onRevokeAll) { Text("Disconnect every site") }
        }
        Text(
            "Copy trading",
            modifier = Modifier.padding(top = 16.dp), color = paper, fontWeight = FontWeight.Bold,
        )
        // The wallet name is appended only when it is non-blank; for example, armed with
        // copyWallet "W" this reads "Auto-sign is on for W.", and armed with a blank wallet it
        // reads "Auto-sign is on.".
        Text(
            if (copyArmed) {
                "Auto-sign is on" + (if (copyWallet.isBlank()) "" else " for $copyWallet") + "."
            } else {
                "Auto-sign is off."
            },
            color = muted,
        )
        if (copyArmed) {
            TextButton(onClick = onStopCopy) { Text("Turn copy auto-sign off") }
        }
    }
}

// Wallets screen: one row per wallet (tap to switch), plus fields and buttons to import a
// wallet from its recovery phrase or rename the active one.
@Composable
fun WalletsBody(
    rows: List<Triple<String, String, Boolean>>,
    colors: Map<String, Color>,
    onSwitch: (String) -> Unit,
    onRename: (String, String) -> Unit,
    onImport: (String, String, String) -> Unit,
    onBack: () -> Unit,
) {
    // The name field serves both import and rename, and none of these fields is cleared after a
    // button uses it.
    var name by remember { mutableStateOf("") }
    var phrase by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    DeskPage(title = "Wallets", onBack = onBack) {
        Text("Each wallet has its own recovery phrase. Switching tells the site the new public key.", color = muted)
        // Each Triple holds id, label and an active flag; tapping any row calls onSwitch,
        // including the row that is already active.
        rows.forEach { (id, label, active) ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(panel)
                    .clickable { onSwitch(id) }
                    .padding(12.dp),
            ) {
                // An id missing from the colour map falls back to mint.
                val swatch = colors[id] ?: mint
                Text("●", color = swatch, modifier = Modifier.padding(end = 8.dp))
                Column(Modifier.weight(1f)) {
                    Text(label, color = paper, fontWeight = FontWeight.Bold)
                    Text(if (active) "Active" else "Tap to switch", color = muted, fontSize = 13.sp)
                }
            }
        }
        Field(name, { name = it }, "Name")
        Field(phrase, { phrase = it }, "Recovery phrase")
        Field(password, { password = it }, "Vault password")
        // Import fires only with a non-blank phrase and a password of at least 8 characters;
        // otherwise the tap does nothing, and a blank name is still passed through.
        TextButton(onClick = {
            if (phrase.isNotBlank() && password.length >= 8) {
                onImport(name, phrase, password)
            }
        }) { Text("Import wallet", color = mint) }
        Text("Rename uses the name field on the active wallet.", color = muted, fontSize = 13.sp)
        // The id comes from the first row flagged active; with no active row or a blank name the
        // tap does nothing.
        TextButton(onClick = {
            val id = rows.firstOrNull { it.third }?.first
            if (id != null && name.isNotBlank()) onRename(id, name)
        }) { Text("Rename active wallet", color = mint) }
    }
}

/**
 * The profit-and-loss page: the unrealized total, then one entry per token with its basis label.
 * Tokens whose basis is unknown or estimated offer a manual entry through [onManual], which gets
 * the token's mint and its current value.
 */
@Composable
fun PnlBody(
    rows: List<PnlRow>,
    total: Double?,
    onRefresh: () -> Unit,
    onManual: (String, Double) -> Unit,
    onBack: () -> Unit,
) {
    DeskPage("Profit and loss", onBack) {
        TextButton(onClick = onRefresh) { Text("Refresh prices") }
        Text(
            if (total == null) "No known basis yet" else "Unrealized ${signed(total)}",
            color = Paper,
            fontSize = 22.sp, fontWeight = FontWeight.Bold,
        )
        if (rows.isEmpty()) Text("No tokens to price.", color = Muted)
        // Text colour per row: UNKNOWN is muted, a negative unrealized value is danger, and
        // anything else, including a null unrealized value that counts as 0.0, uses the profit
        // colour.
        rows.forEach { r ->
            Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
                Text("${r.symbol}  ${r.held}", color = Paper)
                Text(
                    if (r.kind == BasisKind.UNKNOWN) r.label
                    else "${r.label}  ${r.unrealized?.let(::signed) ?: ""}",
                    color = when {
                        r.kind == BasisKind.UNKNOWN -> Muted
                        (r.unrealized ?: 0.0) < 0 -> Danger
                        else -> Profit
                    },
                )
                // The value handed to onManual is price times held, so a token priced 2.5 with 4
                // held sends 10.0.
                if (r.kind == BasisKind.UNKNOWN || r.kind == BasisKind.ESTIMATED) {
                    // Without a confirmed basis the user can enter one by hand.
                    TextButton(onClick = { onManual(r.mint, r.price * r.held) }) {
                        Text("Set the real cost")
                    }
                }
            }
        }
    }
}

// Contacts screen: lists saved contacts and provides a form to add one.
@Composable
fun ContactsBody(contacts: List<Contact>, onSave: (Contact) -> Unit, onDelete: (String) -> Unit, onBack: () -> Unit, onSend: (String) -> Unit = {}) {
    // The three form fields keep their text after a save, so the same contact can be saved again
    // with one tap.
    var name by remember { mutableStateOf("") }; var address by remember { mutableStateOf("") }; var handle by remember { mutableStateOf("") }
    DeskPage("Contacts", onBack) {
        contacts.forEach { contact -> Column(Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(16.dp)).background(panel).padding(12.dp)) { Text(contact.name, color = paper, fontWeight = FontWeight.Bold); Text(contact.address, color = muted, fontSize = 13.sp); if (contact.handle.isNotBlank()) Text("@${contact.handle}", color = brass, fontSize = 13.sp); Row { TextButton({ onSend(contact.address) }) { Text("Send") }; TextButton({ onDelete(contact.address) }) { Text("Delete") } } } }
        Field(name, { name = it }, "Name"); Field(address, { address = it }, "Address"); Field(handle, { handle = it }, "X handle, optional")
        // Save needs a non-blank name and address; the address is trimmed, and the handle is
        // trimmed with one leading "@" removed, so " @ann " is stored as "ann" and displayed as
        // "@ann".
        TextButton({ if (name.isNotBlank() && address.isNotBlank()) onSave(Contact(name, address.trim(), handle.trim().removePrefix("@"))) }) { Text("Save contact") }
    }
}

// Activity page: one card per transaction; tapping a signed entry opens it in the explorer.
@Composable
fun TxBody(rows: List<TxEntry>, onOpen: (String) -> Unit, onBack: () -> Unit) {
    DeskPage("Activity", onBack) {
        Text("Links open the Vibe explorer.", color = muted)
        if (rows.isEmpty()) {
            Text("No activity for this wallet yet.", modifier = Modifier.padding(top = 12.dp), color = muted)
        }
        // The click lambda is remembered per row and onOpen, so it is rebuilt only when either
        // changes; rows with a blank signature ignore taps.
        rows.forEach { row ->
            Column(
                Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(16.dp)).background(panel)
                    .clickable(onClick = remember(row, onOpen) { { if (row.signature.isNotBlank()) onOpen(TxLog.explorer(row.signature)) } })
                    .padding(12.dp),
            ) {
                Text("${row.kind}  ${row.token}", color = paper, fontWeight = FontWeight.Bold)
                Text("${row.amount}  ${row.status}", color = muted)
                Text(row.counterparty.ifBlank { "Unknown address" }, color = muted, fontSize = 13.sp)
                Text(stamp(row.time), color = muted, fontSize = 12.sp)
            }
        }
    }
}

@Composable
fun CheckBody(
    query: String,
    onQuery: (String) -> Unit,
    title: String,
    body: String,
    score: String,
    warnings: String,
    onSearch: () -> Unit,
    onWatch: () -> Unit,
    onSwap: () -> Unit,
    onDca: () -> Unit,
    onShare: () -> Unit,
    onCopy: () -> Unit,
    onExplorer: () -> Unit,
    onBack: () -> Unit,
) {
    DeskPage("Vibe Check", onBack) {
        Field(query, onQuery, "Name, symbol, or address")
        TextButton(onSearch) { Text("Search safely") }
        // Each result block appears only when its string is non-blank, so an empty search shows
        // just the field and buttons.
        if (title.isNotBlank()) Text(title, color = paper, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        if (score.isNotBlank()) Text(score, color = brass)
        if (warnings.isNotBlank()) Text(warnings, color = danger)
        if (body.isNotBlank()) Text(body, color = muted, modifier = Modifier.padding(top = 8.dp))
        // The action buttons are always shown, whether or not a search has produced a result;
        // FlowRow wraps them when the width runs out.
        FlowRow(Modifier.fillMaxWidth()) {
            TextButton(onWatch) { Text("Add Screener") }
            TextButton(onSwap) { Text("Prefill Swap") }
            TextButton(onDca) { Text("Prefill DCA") }
        }
        FlowRow(Modifier.fillMaxWidth()) {
            TextButton(onShare) { Text("Share") }
            TextButton(onCopy) { Text("Copy contract") }
            TextButton(onExplorer) { Text("Explorer") }
        }
    }
}

@Composable
internal fun DeskPage(
    title: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Padding comes after verticalScroll, so the inset scrolls with the content instead of staying
    // fixed at the edges.
    Column(
        Modifier
            .fillMaxSize()
            .background(ink)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        TextButton(onBack) { Text("Back") }
        Text(title, color = paper, fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = MaterialTheme.typography.headlineLarge.fontFamily)
        content()
    }
}

@Composable
internal fun Field(v: String, on: (String) -> Unit, hint: String) {
    // The hint is drawn only while the value is empty, and the inner text field is drawn after it
    // so typing appears on top.
    BasicTextField(
        value = v, onValueChange = on, modifier = Modifier.fillMaxWidth()
            .padding(top = 10.dp).clip(RoundedCornerShape(14.dp)).background(panel)
            .padding(12.dp),
        textStyle = TextStyle(color = paper), cursorBrush = SolidColor(brass),
        decorationBox = { inner -> if (v.isEmpty()) Text(hint, color = muted); inner() },
    )
}

/**
 * Uses the device's default locale and time zone, with a medium date and a short time.
 */
internal fun stamp(ms: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(ms))

// Signed dollar amount: two decimals from 1 up, four below, e.g. +$1.23, −$0.0040.
private fun signed(n: Double): String {
    // Zero, and negative zero since it compares equal to 0, both get "+".
    val sign = if (n >= 0) "+" else "−"
    val a = kotlin.math.abs(n)
    // String.format uses the default locale, so the decimal separator follows the device settings.
    return sign + "$" + if (a >= 1) "%.2f".format(a) else "%.4f".format(a)
}

/**
 * The armed flag comes from CopyRuntime using the current Context, while every other value and
 * callback comes from the model.
 */
@Composable
fun SitesScreen(model: WalletModel) = SitesBody(
    sites = model.siteRows, copyArmed = CopyRuntime.armed(LocalContext.current),
    copyWallet = model.settings.copyWallet, signInAuto = model.signInAuto,
    onRevoke = model::revokeSite, onRevokeAll = model::revokeAllSites,
    onStopCopy = { model.stopCopyGrant() },
    onRevokeSignIn = { model.allowSignInMessages(false) }, onBack = model::back,
)

@Composable
fun WalletsScreen(model: WalletModel) {
    // Colours are assigned to accounts in order, repeating when there are more accounts than colours.
    val palette = listOf(
        Color(0xFFC084FC),
        Color(0xFF14F195),
        Color(0xFF38BDF8),
        Color(0xFFE8A05C),
        Color(0xFFFB7185),
    )
    // The label joins the name with the first and last four address characters, so an address
    // "ABCDxyzWXYZ" shows as "name  ABCD…WXYZ".
    val items = model.accounts.map { a ->
        Triple(a.id, a.name + "  " + a.address.take(4) + "…" + a.address.takeLast(4), a.active)
    }
    // The colour index wraps modulo the palette size of five, so the sixth account (index 5)
    // reuses the first colour.
    val colors = model.accounts.mapIndexed { i, a -> a.id to palette[i % palette.size] }.toMap()
    // The rename callback drops the id and calls renameActive, which acts on the model's active
    // wallet.
    WalletsBody(
        items,
        colors,
        { id -> model.switchWallet(id) },
        { _, name -> model.renameActive(name) },
        { name, phrase, password -> model.importPhrase(name, phrase, password) },
        { model.back() },
    )
}

@Composable
fun PnlScreen(model: WalletModel) {
    Column(Modifier.fillMaxSize()) {
        // Summary of linked wallets and today's change, shown above the cost list.
        val daily = model.pnlDaily
        // Only non-negative values get an explicit "+", since a negative number already formats
        // with its minus; 1.5 gives "Today +1.50 USD." and -3.456 gives "Today -3.46 USD.".
        val changeLine = if (daily != null) {
            val sign = if (daily >= 0) "+" else ""
            "Today ${sign}${"%.2f".format(daily)} USD."
        } else {
            "Today's change appears after the first refresh."
        }
        Text(
            "Linked wallets ${model.linkedWalletCount}. $changeLine",
            color = Muted,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        Text(
            "Costs marked estimated use the price when the coins arrived.",
            color = Muted,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        // The total is recomputed from pnlRows on every recomposition, so it always matches the
        // rows passed beside it.
        PnlBody(
            rows = model.pnlRows,
            total = PnlBasis.total(model.pnlRows),
            onRefresh = { model.refreshPnl() },
            onManual = { mint, cost -> model.setManualCost(mint, cost) },
            onBack = { model.back() },
        )
    }
}

// The contacts, activity and check screens read wallet state from the model
// and pass callbacks to their body composables.
@Composable fun ContactsScreen(model: WalletModel) = ContactsBody(model.contactRows, { c -> model.saveContact(c) }, { n -> model.deleteContact(n) }, { model.back() }, { n -> model.presentSend(n) })
/**
 * The start address is set before the screen switches to Web, so the web page opens at the tapped
 * transaction.
 */
@Composable fun ActivityScreen(model: WalletModel) = TxBody(model.txRows, { u -> model.webStartUrl = u; model.screen = Screen.Web }, { model.back() })
/**
 * Watch and explorer act only with a non-blank checkMint, the explorer building a page address
 * from it before switching to Web; copy shows the first four characters of the mint in the
 * message.
 */
@Composable fun CheckScreen(model: WalletModel, context: Context = LocalContext.current) = CheckBody(model.checkQuery, { model.checkQuery = it }, model.checkTitle, model.checkBody, model.checkScore, model.checkWarn, { model.lookupToken() }, { if (model.checkMint.isNotBlank()) model.watchFromPage(model.checkMint, "", 10.0, 0.0) }, { model.screen = Screen.Web }, { model.openDca(model.checkMint, model.checkTitle) }, { model.accountPush = null; model.message = model.checkMint },
        { copyClearing(context, model.checkMint, "contract"); model.message = "Copied " + model.checkMint.take(4) },
        { if (model.checkMint.isNotBlank()) { model.webStartUrl = "https://coins.example/coin.html?ca=" + model.checkMint + "&app=1"; model.screen = Screen.Web } },
        { model.back() })

// small round colour marker
@Composable
fun ColorDot(color: Color) {
    // A single space carries the clipped circular background, so the dot's size follows the text
    // metrics rather than a fixed size.
    Text(
        " ",
        modifier = Modifier.clip(CircleShape).background(color),
    )
}
