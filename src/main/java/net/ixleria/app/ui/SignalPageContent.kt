/*
 * Builds the Signal tab as Compose UI. SignalPage keeps an integer tick, loads the signal feed
 * keyed on it, and hands the feed and the tick state to SignalPageContent. That body loads Vibe
 * Man calls and new listings keyed on the same tick, so the Retry button, which increments the
 * tick, changes the key of all three loads at once. FollowBoard and SignalCallContent each draw
 * cards whose Token and Buy buttons only call openToken or openBuy on the WalletModel.
 */
package net.ixleria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import net.ixleria.app.data.VibeNet
import net.ixleria.app.wallet.FollowMan
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.WalletModel

/** Signal tab body: follow board, signal feed and new listings. */
@Composable
internal fun ColumnScope.SignalPageContent(
    model: WalletModel,
    feed: Async<List<VibeNet.SignalCall>>,
    tickState: MutableState<Int>,
) {
    Text("Signal", style = MaterialTheme.typography.headlineSmall)
    Text(
        "Not financial advice. Buy the same only opens a swap. Nothing is copied or signed until you approve.",
        color = muted,
    )
    // Keyed on the shared tick, so a Retry after a feed error reloads these calls as well.
    val trades = rememberLoad(tickState.value) { FollowMan.fetch() }
    FollowBoard(
        loading = trades.loading,
        error = if (trades.value == null && !trades.loading) "Vibe Man calls could not be loaded." else trades.value?.note,
        calls = trades.value?.calls ?: emptyList(),
        onToken = { call -> model.openToken(call.mint, Screen.Signal) },
        onBuy = { call -> model.openBuy(call.mint, call.symbol) },
    )
    // The checks run in this order, so a loading feed hides any error. A non-empty feed gets no
    // status line here and is drawn only by the loop at the end.
    when {
        feed.loading -> Text("Loading the feed…", color = muted)
        feed.error != null -> {
            VibeeLine(feed.error, guard = true)
            // Incrementing the tick changes the key of every load on this page.
            TextButton(onClick = { tickState.value++ }) { Text("Retry") }
        }
        feed.value.isNullOrEmpty() -> VibeeLine("No calls in the feed right now.")
    }
    val listings = rememberLoad(tickState.value) {
        VibeNet.listings().map { l ->
            val badge = runCatching { VibeNet.rating(l.mint)?.let { "${it.grade} ${it.score}" } }.getOrNull() ?: "—"
            l to badge
        }
    }
    // The heading and rows are skipped when there is no value or the list is empty.
    if (!listings.value.isNullOrEmpty()) {
        Text("New listings", color = brass)
        for ((l, badge) in listings.value ?: emptyList()) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // A blank symbol falls back to the name.
                    Text(l.symbol.ifBlank { l.name }, color = paper)
                    Text("Vibe Check $badge", color = mint)
                    Text(l.blurb, color = muted)
                }
                TextButton({ model.openBuy(l.mint, l.symbol) }) { Text("Buy") }
            }
        }
    }
    // Feed cards come after the listings, and a null feed draws none.
    for (p in feed.value ?: emptyList()) {
        GlassCard(Modifier.fillMaxWidth()) {
            SignalCallContent(model, p)
        }
    }
}

/** The Signal tab: the feed loads again whenever Retry bumps the tick. */
@Composable
fun SignalPage(model: WalletModel) {
    // remember keeps the tick, which starts at 0, across recompositions.
    val tick = remember { mutableStateOf(0) }
    val feed = rememberLoad(tick.value) { VibeNet.signals() }
    Page { SignalPageContent(model, feed, tick) }
}

/** Vibe Man's published calls, each with its token page and a buy of the same coin. */
@Composable
fun FollowBoard(loading: Boolean, error: String?, calls: List<FollowMan.Call>, onToken: (FollowMan.Call) -> Unit, onBuy: (FollowMan.Call) -> Unit) {
    Text("Vibe Man calls", color = brass)
    // The loading and error lines are independent of each other, and any calls passed in still
    // render below them.
    if (loading) Text("Loading Vibe Man calls…", color = muted)
    error?.let { Text(it, color = muted) }
    for (c in calls) {
        GlassCard(Modifier.fillMaxWidth()) {
            Text("${c.symbol.ifBlank { c.name }}  ${FollowMan.statusLabel(c.status)}", color = paper, fontWeight = FontWeight.Bold)
            Text("Entry ${c.entry}  Peak ${c.peak}  Now ${c.now}", color = mint)
            Text("Called ${c.calledAt}", color = muted)
            Row {
                TextButton({ onToken(c) }) { Text("Token") }
                TextButton({ onBuy(c) }) { Text("Buy the same") }
            }
        }
    }
}

/** One call of the signal feed. */
@Composable
fun SignalCallContent(model: WalletModel, call: VibeNet.SignalCall) {
    Text("${call.symbol.ifBlank { call.name }}  ${call.tier}", color = paper, fontWeight = FontWeight.Bold)
    Text("${FollowMan.statusLabel(call.status)}  called ${call.calledAt}", color = muted)
    Text("Mcap at call ${call.mcapAtCall}  Peak ${call.peakGain}", color = mint)
    // The note line is left out when it is blank.
    if (call.note.isNotBlank()) Text(call.note, color = muted)
    Row {
        TextButton({ model.openToken(call.mint, Screen.Signal) }) { Text("Token") }
        TextButton({ model.openBuy(call.mint, call.symbol) }) { Text("Buy") }
    }
}
