/*
 * Two trading desks backed by stores. DcaScreen saves fixed-SOL buy plans to DcaBook and sends a
 * chosen plan to reviewDca. CopyTradingScreen edits limits in CopyBook and arms CopyRuntime once
 * model.checkPassword accepts the password. Stored values are read into remembered state and
 * re-read after each write, arm or stop. CopyLogScreen reads the same CopyBook.
 */
package net.ixleria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import net.ixleria.app.wallet.CopyBook
import net.ixleria.app.wallet.CopyConfig
import net.ixleria.app.wallet.CopyRules
import net.ixleria.app.wallet.CopyRuntime
import net.ixleria.app.wallet.DcaBook
import net.ixleria.app.wallet.DcaPlan
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.SendMath
import net.ixleria.app.wallet.SolanaRpc
import net.ixleria.app.wallet.WalletModel

/** Saved buys of one coin for a fixed SOL amount; each run opens the swap for approval. */
@Composable
fun DcaScreen(model: WalletModel) {
    val book = DcaBook(LocalContext.current)
    // Read once when the screen enters composition and refreshed only after a save, while the book
    // itself is created anew on every recomposition.
    var plans by remember { mutableStateOf(book.list()) }
    var sol by remember { mutableStateOf("0.1") }
    // Text that does not parse counts as 0, which keeps Save disabled.
    val amount = sol.toDoubleOrNull() ?: 0.0
    DeskPage("DCA, recurring buys", { model.back() }) {
        Text("Save a buy, then run it each time you want to add to the coin. Every run asks for your approval.", color = muted)
        // The mint is trimmed on every edit, while the symbol is kept as typed and trimmed only
        // when saved.
        OutlinedTextField(model.dcaMint, { model.dcaMint = it.trim() }, Modifier.fillMaxWidth(), label = { Text("Coin mint") }, singleLine = true)
        OutlinedTextField(model.dcaSymbol, { model.dcaSymbol = it }, Modifier.fillMaxWidth(), label = { Text("Symbol") }, singleLine = true)
        OutlinedTextField(sol, { sol = it }, Modifier.fillMaxWidth(), label = { Text("SOL per buy") }, singleLine = true)
        VibeButton({
            // The plan id is the current time in milliseconds as text, and that id is what Buy now
            // passes to reviewDca.
            book.add(DcaPlan(System.currentTimeMillis().toString(), model.dcaMint, model.dcaSymbol.trim(), amount))
            plans = book.list()
        }, Modifier.fillMaxWidth().padding(top = 8.dp), enabled = SendMath.validAddress(model.dcaMint) && amount > 0) { Text("Save plan") }
        if (plans.isEmpty()) Text("No plans yet.", color = muted, modifier = Modifier.padding(top = 12.dp))
        plans.forEach { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank symbol falls back to the shortened mint.
                Text("${p.symbol.ifBlank { SolanaRpc.short(p.mint) }}  ${p.sol} SOL", color = paper, modifier = Modifier.weight(1f))
                TextButton(onClick = { model.reviewDca(p.id) }) { Text("Buy now") }
            }
        }
    }
}

/** Arms copy trading for seven days with the vault password, within the chosen limits. */
@Composable
fun CopyTradingScreen(model: WalletModel) {
    val context = LocalContext.current
    val book = CopyBook(context)
    // Both values are read from storage once and refreshed only by save, stop and arm.
    var config by remember { mutableStateOf(book.read()) }
    var armed by remember { mutableStateOf(CopyRuntime.armed(context)) }
    var password by remember { mutableStateOf("") }
    // Writes to the store before updating local state, so what is shown is what was saved.
    fun save(next: CopyConfig) { book.write(next); config = next }
    DeskPage("Copy trading", { model.back() }) {
        Text("While armed, the vault buys Vibe Man's calls within these limits without asking, for 7 days. Not financial advice.", color = muted)
        Text(if (armed) CopyRules.armLabel(config.armedUntil, System.currentTimeMillis()) else "Off", color = brass, fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CopyRules.presets.forEach { p ->
                ThemeChip(p.name, config.buySol == p.buy && config.maxDaySol == p.day && config.maxExposureSol == p.exposure) {
                    // Only the three limits change, and minimum score, disclosure and the rest of
                    // the config are kept.
                    save(config.copy(buySol = p.buy, maxDaySol = p.day, maxExposureSol = p.exposure))
                }
            }
        }
        Text("${config.buySol} SOL per call, at most ${config.maxDaySol} SOL a day and ${config.maxExposureSol} SOL open. Vibe Check ${config.minScore}+.", color = paper)
        // The whole row toggles, and the checkbox gets a null handler so the row is the single tap
        // target.
        Row(Modifier.toggleable(config.disclosure) { save(config.copy(disclosure = it)) }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(config.disclosure, null)
            Text("I understand the vault signs these buys without asking me.", color = paper)
        }
        if (armed) {
            // After stopping, the config is re-read so the screen shows whatever the store now
            // holds.
            VibeGhostButton({ model.stopCopyGrant(); armed = false; config = book.read() }, Modifier.fillMaxWidth()) { Text("Stop copy trading") }
        } else {
            // Arming needs the disclosure box ticked and a password of at least 8 characters.
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Vault password") },
                visualTransformation = PasswordVisualTransformation(), singleLine = true)
            // The password is checked against the vault before it is kept for the armed window.
            VibeButton({
                model.checkPassword(password) {
                    // Runs only once checkPassword accepts. The password goes to CopyRuntime as a
                    // char array for CopyRules.GRANT_MS, then the field is cleared and both config
                    // and armed are reloaded.
                    CopyRuntime.arm(context, password.toCharArray(), CopyRules.GRANT_MS)
                    password = ""
                    config = book.read()
                    armed = CopyRuntime.armed(context)
                }
            }, Modifier.fillMaxWidth(), enabled = config.disclosure && password.length >= 8) { Text("Arm for 7 days") }
        }
        // Opens the ledger by setting model.screen directly.
        TextButton(onClick = { model.screen = Screen.CopyLog }) { Text("Copy ledger") }
    }
}

/** What copy trading bought, skipped and sold, with the positions still open. */
@Composable
fun CopyLogScreen(model: WalletModel) {
    // Not remembered, so the ledger is read from storage again on each recomposition.
    val config = CopyBook(LocalContext.current).read()
    DeskPage("Copy ledger", { model.back() }) {
        Text("Open ${config.positions.size} · spent today ${config.spentToday} SOL", color = muted)
        config.positions.forEach { p -> Text("${p.symbol}  ${p.solIn} SOL in", color = paper) }
        // Events are listed in the order the store returns them.
        if (config.events.isEmpty()) Text("Nothing copied yet.", color = muted, modifier = Modifier.padding(top = 12.dp))
        config.events.forEach { e ->
            Text("${e.kind}  ${e.symbol}  ${e.sol} SOL", color = paper, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
            Text("${e.note}  ${stamp(e.at)}", color = muted)
        }
    }
}
