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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.ixleria.app.data.VibeNet
import net.ixleria.app.wallet.FollowMan
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.WalletModel

/** Signal tab body: follow board, signal feed and new listings. */
internal class SignalPageContent(
    private val model: WalletModel,
    private val feed: Async<List<VibeNet.SignalCall>>,
    private val tickState: MutableState<Int>,
) {
    @Composable fun invoke(page: ColumnScope) {
        Text("Signal", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Not financial advice. Buy the same only opens a swap. Nothing is copied or signed until you approve.",
            color = muted,
        )
        // tickState.value is also passed to the listings load, so Retry below increments the value
        // both loads receive, not just the feed's.
        val trades = rememberLoad(tickState.value) { FollowMan.fetch() }
        // A null value once loading has ended shows the fixed message; otherwise the feed's note,
        // possibly null, fills the error slot.
        FollowBoard(
            loading = trades.loading,
            error = if (trades.value == null && !trades.loading) "Vibe Man calls could not be loaded." else (trades.value as FollowMan.Feed?)?.note,
            calls = (trades.value as FollowMan.Feed?)?.calls ?: emptyList(),
            onToken = { call -> model.openToken(call.mint, Screen.Signal) },
            onBuy = { call -> model.openBuy(call.mint, call.symbol) },
        )
        // With no else branch, a loaded non-empty feed shows nothing here; its cards come from the
        // loop at the end.
        when {
            feed.loading -> Text("Loading the feed…", color = muted)
            feed.error != null -> {
                VibeeLine(feed.error, guard = true)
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
        if (!listings.value.isNullOrEmpty()) {
            Text("New listings", color = brass)
            for ((l, badge) in listings.value ?: emptyList()) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // A blank symbol falls back to the listing name.
                        Text(l.symbol.ifBlank { l.name }, color = paper)
                        Text("Vibe Check $badge", color = mint)
                        Text(l.blurb, color = muted)
                    }
                    TextButton({ model.openBuy(l.mint, l.symbol) }) { Text("Buy") }
                }
            }
        }
        for (p in feed.value ?: emptyList()) {
            GlassCard(Modifier.fillMaxWidth()) {
                SignalCallContent(model, p)
            }
        }
    }
}
