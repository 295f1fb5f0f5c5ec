package net.ixleria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.ixleria.app.wallet.TxEntry
import net.ixleria.app.wallet.TxLog

// Activity page: one card per transaction; tapping a signed entry opens it in the explorer.
@Composable
fun TxBody(rows: List<TxEntry>, onOpen: (String) -> Unit, onBack: () -> Unit) {
    DeskPage("Activity", onBack) {
        Text("Links open the Vibe explorer.", color = muted)
        // With no rows, the explorer note still shows above this message.
        if (rows.isEmpty()) {
            Text("No activity for this wallet yet.", modifier = Modifier.padding(top = 12.dp), color = muted)
        }
        // Every card is clickable, but a tap opens the explorer only when the entry has a
        // non-blank signature. The handler is remembered per row and onOpen, so recomposition
        // reuses it.
        rows.forEach { row ->
            Column(
                Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(16.dp)).background(panel)
                    .clickable(onClick = remember(row, onOpen) { { if (row.signature.isNotBlank()) onOpen(TxLog.explorer(row.signature)) } })
                    .padding(12.dp),
            ) {
                Text("${row.kind}  ${row.token}", color = paper, fontWeight = FontWeight.Bold)
                Text("${row.amount}  ${row.status}", color = muted)
                // A blank counterparty shows a placeholder instead of an empty line.
                Text(row.counterparty.ifBlank { "Unknown address" }, color = muted, fontSize = 13.sp)
                Text(stamp(row.time), color = muted, fontSize = 12.sp)
            }
        }
    }
}
