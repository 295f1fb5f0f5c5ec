/*
 * Searches tokens: the field edits only the model's query, and a search runs when the button
 * copies the trimmed text into a remembered key that rememberLoad watches. Each match becomes a
 * card that opens its token page with Explorer as the return screen.
 */
package net.ixleria.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import net.ixleria.app.data.VibeNet
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.WalletModel

private data class ExplorerResult(val title: String, val lines: List<String>, val mint: String?)

/** Token search; a result opens its token page. */
@Composable
fun ExplorerPage(model: WalletModel) {
    /**
     * Starts from the stored query, so any earlier query is searched again when the page opens;
     * typing alone never re-runs the search.
     */
    var asked by remember { mutableStateOf(model.explorerQuery) }
    val found = rememberLoad(asked) {
        // A blank key yields an empty list without calling searchTokens, and the no-match message
        // is then hidden by its isNotBlank check.
        if (asked.isBlank()) emptyList() else VibeNet.searchTokens(asked).map { ExplorerResult(it.symbol, listOf(it.name, it.mint), it.mint) }
    }
    Page {
        Text("Explorer", style = MaterialTheme.typography.headlineSmall)
        Field(model.explorerQuery, { model.explorerQuery = it }, "Name, symbol, or mint")
        TextButton({ asked = model.explorerQuery.trim() }) { Text("Search") }
        if (found.loading) Text("Searching…", color = muted)
        found.error?.let { VibeeLine(it, guard = true) }
        if (asked.isNotBlank() && found.value?.isEmpty() == true) Text("No coin matches.", color = muted)
        for (r in found.value ?: emptyList()) {
            GlassCard(Modifier.fillMaxWidth().clickable { r.mint?.let { model.openToken(it, Screen.Explorer) } }) {
                Text(r.title, color = paper, fontWeight = FontWeight.Bold)
                for (l in r.lines) Text(l, color = muted)
            }
        }
    }
}
