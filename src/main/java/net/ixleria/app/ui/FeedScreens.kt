/*
 * Compose screens that read from and write to a shared WalletModel: a buy form, market mood and
 * news, and one token's profile with a line of its recent closes. Each page loads its data through
 * rememberLoad and checks that load's loading, error and value fields. Taps do not navigate
 * themselves; they set model fields or call model methods such as reviewBuy, openBuy and openSell.
 */
package net.ixleria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.ixleria.app.data.VibeNet
import net.ixleria.app.wallet.BuyFlow
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.WalletModel

/** The native swap: a buy opened from Signal, Explorer or a token page, or a swap handed over for review. */
@Composable
fun SwapPage(model: WalletModel) {
    Page {
        Text("Swap", style = MaterialTheme.typography.headlineSmall)
        // The buy form needs both a "buy" trade side and an output mint. Otherwise a placeholder
        // shows, and it reads as preparing while the model is busy.
        if (model.tradeSide != "buy" || model.swapOutputMint.isBlank()) {
            Text(if (model.busy) "Preparing the swap…" else "Pick a coin on Signal or Explorer to buy it here.", color = muted)
        } else {
            // When the symbol is blank, the first six characters of the mint stand in for it.
            Text("Buy ${model.swapOutputSymbol.ifBlank { model.swapOutputMint.take(6) }} with SOL", color = paper)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // An option counts as selected when it equals pendingBuyAmount, and tapping it
                // stores that amount.
                for (sol in BuyFlow.choices) Choice("$sol SOL", model.pendingBuyAmount == sol) { model.pendingBuyAmount = sol }
            }
            model.buyScoreLine?.let { Text(it, color = mint) }
            // Disabled while busy, so a second review cannot start while one is running.
            VibeButton({ model.reviewBuy() }, Modifier.fillMaxWidth(), enabled = !model.busy) { Text("Review the swap") }
        }
    }
}

/** Market mood and news; a news item opens as an article. */
@Composable
fun InsightsScreen(model: WalletModel) {
    val mood = rememberLoad(Unit) { VibeNet.mood() }
    val news = rememberLoad(Unit) { VibeNet.news() }
    Page {
        Text("Insights", style = MaterialTheme.typography.headlineSmall)
        mood.value?.let { Text("Market mood: ${it.label} (${it.score})", color = paper); Text("Updated ${it.updated}", color = muted) }
        mood.error?.let { VibeeLine(it, guard = true) }
        Text("News", color = brass)
        if (news.loading) Text("Loading the news…", color = muted)
        news.error?.let { VibeeLine(it, guard = true) }
        for (n in news.value ?: emptyList()) {
            // The article title, body and mint are set before the screen changes, so the Article
            // screen opens with them already filled.
            GlassCard(Modifier.fillMaxWidth().clickable { model.articleTitle = n.title; model.articleBody = n.body; model.articleMint = n.mint; model.screen = Screen.Article }) {
                Text(n.title, color = paper, fontWeight = FontWeight.Bold)
                Text(n.at, color = muted)
            }
        }
    }
}

/** The profile of [WalletModel.selectedMint] with its recent closes; buy or sell from here. */
@Composable
fun TokenScreen(model: WalletModel) {
    val ca = model.selectedMint
    val token = rememberLoad(ca) { VibeNet.token(ca) }
    val candles = rememberLoad(ca) { VibeNet.candles(ca) }
    Page {
        TextButton(onClick = { model.back() }) { Text("< Back") }
        val t = token.value
        // The branches are checked in order, so loading wins over an error. A finished load with
        // no error and no token reads as not on file.
        when {
            token.loading -> Text("Loading the token…", color = muted)
            token.error != null -> VibeeLine(token.error, guard = true)
            t == null -> VibeeLine("This coin is not on file.", guard = true)
            else -> {
                Text("${t.name} (${t.symbol})", style = MaterialTheme.typography.headlineSmall)
                Text("$${t.price}  ${t.change24} 24h", color = mint)
                // At least two closes are needed, because Closes spaces its points by size - 1 and
                // a single close would divide by zero.
                candles.value?.takeIf { it.size > 1 }?.let { Closes(it.map { c -> c.close }) }
                Line("Market cap", t.mcap)
                Line("Liquidity", t.liquidity)
                Line("Volume 24h", t.volume24)
                Line("Holders", t.holders)
                Line("Mint", t.mint)
                if (t.about.isNotBlank()) Text(t.about, color = muted)
                for (s in t.socials) Text(s, color = muted)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    VibeButton({ model.openBuy(t.mint, t.symbol) }) { Text("Buy") }
                    VibeGhostButton({ model.openSell(t.mint, t.symbol) }) { Text("Sell") }
                }
            }
        }
    }
}

/** A line through the closes, lowest at the bottom. */
@Composable
private fun Closes(closes: List<Double>) {
    val color = Mint
    Canvas(Modifier.fillMaxWidth().height(96.dp)) {
        val lo = closes.min()
        // A flat series has a span of zero, so 1.0 replaces it; every point then lands at the
        // bottom. For closes 2, 4 and 3, lo is 2 and span is 2, which puts the points at the
        // bottom, the top and mid-height.
        val span = (closes.max() - lo).takeIf { it > 0 } ?: 1.0
        val path = Path()
        closes.forEachIndexed { i, c ->
            val p = Offset(size.width * i / (closes.size - 1), (size.height * (1 - (c - lo) / span)).toFloat())
            // The first point starts the path, and each later point draws a line from the one
            // before it.
            if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
        }
        drawPath(path, color, style = Stroke(2.dp.toPx()))
    }
}
