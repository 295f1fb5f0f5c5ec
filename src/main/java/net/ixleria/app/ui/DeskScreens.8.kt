package net.ixleria.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text
import net.ixleria.app.wallet.PnlBasis
import net.ixleria.app.wallet.WalletModel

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
    // take and takeLast do not throw on short strings; an address under eight characters shows
    // overlapping halves.
    val items = model.accounts.map { a ->
        Triple(a.id, a.name + "  " + a.address.take(4) + "…" + a.address.takeLast(4), a.active)
    }
    val colors = model.accounts.mapIndexed { i, a -> a.id to palette[i % palette.size] }.toMap()
    WalletsBody(
        items,
        colors,
        { id -> model.switchWallet(id) },
        { _, name -> model.renameActive(name) },
        { seed, name, biometric -> model.importPhrase(seed, name, biometric) },
        { model.back() },
    )
}

@Composable
fun PnlScreen(model: WalletModel) {
    Column(Modifier.fillMaxSize()) {
        // Summary of linked wallets and today's change, shown above the cost list.
        val daily = model.pnlDaily
        val changeLine = if (daily != null) {
            // Zero counts as a gain and shows "+0.00"; negative values already carry their own
            // minus sign from the format, so only positives need the added "+".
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
        PnlBody(
            rows = model.pnlRows,
            total = PnlBasis.total(model.pnlRows),
            onRefresh = { model.refreshPnl() },
            onManual = { mint, usdT -> model.setManualCost(mint, usdT) },
            onBack = { model.back() },
        )
    }
}
