package net.ixleria.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.ixleria.app.wallet.BasisKind
import net.ixleria.app.wallet.PnlRow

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
        // A null total means no basis is known, which is not the same as a zero total.
        Text(
            if (total == null) "No known basis yet" else "Unrealized ${signed(total)}",
            color = Paper,
            fontSize = 22.sp, fontWeight = FontWeight.Bold,
        )
        if (rows.isEmpty()) Text("No tokens to price.", color = Muted)
        rows.forEach { r ->
            Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
                Text("${r.symbol}  ${r.held}", color = Paper)
                // A row without a gain or loss still shows its label, followed by blank space.
                Text(
                    if (r.kind == BasisKind.UNKNOWN) r.label
                    else "${r.label}  ${r.unrealized?.let(::signed) ?: ""}",
                    color = when {
                        // UNKNOWN is checked first, so such a row stays muted whatever its gain. A
                        // missing unrealized value counts as zero and shows in the profit colour.
                        r.kind == BasisKind.UNKNOWN -> Muted
                        (r.unrealized ?: 0.0) < 0 -> Danger
                        else -> Profit
                    },
                )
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
