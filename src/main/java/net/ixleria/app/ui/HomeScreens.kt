/*
 * The Home tab and the pages and overlays it opens, all drawn from one WalletModel. The
 * composables read model fields and navigate by changing them, either by setting screen, menuOpen
 * or searchOpen or by calling the model's open methods with a mint or signature. HomeRow is the
 * shared tappable row for tokens, activity and search results, and ActivityRows fills it from
 * SolanaRpc activity rows. AvatarMenu and SearchSheet keep their own short-lived state with
 * remember, and SearchSheet runs the token search on the IO dispatcher.
 */
package net.ixleria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ixleria.app.data.VibeNet
import net.ixleria.app.ui.shell.CircleAction
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.SolanaRpc
import net.ixleria.app.wallet.WalletModel

/** The Home body: avatar and search, the balance, the wallet actions, tokens and the latest activity. */
@Composable
fun HomeBody(model: WalletModel) {
    // Fresh numbers each time Home opens for an address.
    LaunchedEffect(model.address) { model.refresh() }
    // Scrolls, so the pull of the Home refresh box reaches it.
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Shows the first active account's name, or "Wallet" when none is active.
            TextButton(onClick = { model.menuOpen = true }) { Text(model.accounts.firstOrNull { it.active }?.name ?: "Wallet", color = paper) }
            Text(SolanaRpc.short(model.address), color = muted, modifier = Modifier.weight(1f))
            TextButton(onClick = { model.searchOpen = true }) { Text("Search", color = mint) }
        }
        GlassCard(Modifier.fillMaxWidth()) {
            Text("BALANCE · ${model.cluster.uppercase()}", color = muted, style = MaterialTheme.typography.labelMedium)
            Text(
                if (model.hideBalance) "Balance hidden" else model.balanceText.ifBlank { "—" },
                color = paper, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold,
            )
            model.balanceError?.let { Text(it, color = danger) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            CircleAction("Send", { model.presentSend() }, gradient = true, modifier = Modifier.weight(1f))
            CircleAction("Receive", { model.openReceiveFromPage() }, modifier = Modifier.weight(1f))
            CircleAction("History", { model.screen = Screen.History }, modifier = Modifier.weight(1f))
        }
        Text("Tokens", color = brass)
        if (model.tokens.isEmpty()) Text("No tokens yet.", color = muted)
        // Passes Screen.Home to openToken along with the mint.
        model.tokens.forEach { t ->
            HomeRow(t.symbol, t.uiAmount, t.name) { model.openToken(t.mint, Screen.Home) }
        }
        Text("Activity", color = brass)
        // Home shows at most three activity rows; "See all" appears only when there are more.
        ActivityRows(model, model.activity.take(3))
        if (model.activity.size > 3) TextButton(onClick = { model.screen = Screen.History }) { Text("See all", color = mint) }
    }
}

/** Chain activity of the active address, newest first; a row opens the transaction in the explorer. */
@Composable
fun HistoryScreen(model: WalletModel) = DeskPage("History", { model.back() }) {
    // Disabled while a refresh runs, and the label shows the progress.
    TextButton(onClick = { model.refresh() }, enabled = !model.refreshing) { Text(if (model.refreshing) "Refreshing…" else "Refresh") }
    ActivityRows(model, model.activity)
}

@Composable
private fun ActivityRows(model: WalletModel, rows: List<SolanaRpc.ActivityRow>) {
    // An empty list shows a single line instead of rows.
    if (rows.isEmpty()) Text("No transactions yet.", color = muted)
    rows.forEach { a ->
        HomeRow(a.summary, if (a.failed) "Failed" else "", SolanaRpc.short(a.signature)) { model.openExplorer(a.signature) }
    }
}

@Composable
private fun HomeRow(title: String, value: String, detail: String, onClick: () -> Unit) {
    // Modifier order matters here. The top padding sits outside the clip to leave a gap, the
    // background is clipped to the rounded shape, and the click comes before the inner padding so
    // the whole panel responds to a tap.
    Column(
        Modifier.fillMaxWidth().padding(top = 6.dp).clip(RoundedCornerShape(16.dp)).background(panel)
            .clickable(onClick = onClick).padding(12.dp),
    ) {
        Row {
            Text(title, color = paper, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(value, color = paper)
        }
        // A blank detail draws no second line.
        if (detail.isNotBlank()) Text(detail, color = muted, fontSize = 13.sp)
    }
}

/** A news article; its coin opens the token page. */
@Composable
fun ArticleScreen(model: WalletModel) = DeskPage(model.articleTitle, { model.back() }) {
    Text(model.articleBody, color = paper, modifier = Modifier.padding(top = 12.dp))
    // The button appears only when the article names a coin, and it passes Screen.Article to
    // openToken.
    if (model.articleMint.isNotBlank()) {
        VibeGhostButton({ model.openToken(model.articleMint, Screen.Article) }, Modifier.fillMaxWidth().padding(top = 12.dp)) { Text("Open the coin") }
    }
}

/** The avatar menu: accounts, settings, help, restore and lock. Every choice closes it. */
@Composable
fun AvatarMenu(model: WalletModel) {
    // This flag is local to the menu, so closing the menu also resets it.
    var restoring by remember { mutableStateOf(false) }
    // The restore flow replaces the menu until it is cancelled or finishRestore closes the menu.
    if (restoring) return RestoreFlow(model) { restoring = false }
    // Closes the menu first, then runs the chosen action.
    fun pick(action: () -> Unit) { model.menuOpen = false; action() }
    Overlay {
        Text("Accounts", style = MaterialTheme.typography.titleLarge)
        // Switching locks the wallet, which closes this menu.
        accountsRow(model)
        TextButton(onClick = { pick { model.screen = Screen.Wallets } }) { Text("Multiple wallets") }
        TextButton(onClick = { pick { model.openVaultSettings() } }) { Text("Settings") }
        TextButton(onClick = { pick { model.openHelp() } }) { Text("Help and guide") }
        // Does not go through pick: the menu stays open so the restore flow can take its place.
        TextButton(onClick = { restoring = true }) { Text("Restore from recovery phrase") }
        VibeGhostButton({ pick { model.lock() } }, Modifier.fillMaxWidth()) { Text("Lock now") }
        TextButton(onClick = { model.menuOpen = false }) { Text("Close", color = muted) }
    }
}

/** Token search: recent queries, then matching coins; a coin opens its token page. */
@Composable
fun SearchSheet(model: WalletModel) {
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<VibeNet.Pick>>(emptyList()) }
    var note by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Loads the stored recent queries once, when the sheet opens.
    LaunchedEffect(Unit) { model.recentSearches = model.settings.recentSearches() }
    // A blank query is ignored. Setting query also fills the field when a recent chip is tapped,
    // and the recent list is saved and reloaded before the network call starts.
    fun search(q: String) {
        if (q.isBlank()) return
        query = q
        model.settings.rememberSearch(q)
        model.recentSearches = model.settings.recentSearches()
        note = "Searching…"
        scope.launch {
            // The trimmed query runs on the IO dispatcher. runCatching turns a failure into a
            // result, so a thrown error becomes the failure note instead of escaping.
            val found = withContext(Dispatchers.IO) { runCatching { VibeNet.searchTokens(q.trim()) } }
            results = found.getOrDefault(emptyList())
            // On a failure the results are empty. The note is cleared only when the search
            // succeeded and found coins.
            note = if (found.isFailure) "Search failed. Try again." else if (results.isEmpty()) "No coins match." else null
        }
    }
    Overlay {
        Text("Search", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Coin name, symbol or mint") }, singleLine = true)
        VibeButton({ search(query) }, Modifier.fillMaxWidth()) { Text("Search") }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            model.recentSearches.forEach { q -> ThemeChip(q, false) { search(q) } }
        }
        note?.let { Text(it, color = muted) }
        results.forEach { p ->
            HomeRow(p.symbol, "", p.name) { model.searchOpen = false; model.openToken(p.mint, model.screen) }
        }
        TextButton(onClick = { model.searchOpen = false }) { Text("Close", color = muted) }
    }
}
