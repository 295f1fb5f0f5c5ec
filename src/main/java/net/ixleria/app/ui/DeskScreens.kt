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

/**
 * Shows the site grants, the standing sign-in grant and the copy-trading state. It holds no state:
 * every action goes back through a callback, and the screen changes only when the caller passes
 * new values.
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
        // The sign-in panel above is decided on its own, so it can show even when this placeholder
        // does.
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
                Text("Connected ${stamp(site.grantedAt)}", color = muted, fontSize = 13.sp)
                Text("Last used ${stamp(site.lastUsed)}", color = muted, fontSize = 13.sp)
                // A blank wallet gets a placeholder so the card never has an empty line.
                Text(
                    site.wallet.ifBlank { "Wallet not recorded" },
                    color = muted, fontSize = 13.sp,
                )
                // The origin is the only thing passed to revoke, so the caller must treat it as
                // the key for a grant.
                TextButton(onClick = { onRevoke(site.origin) }) {
                    Text("Disconnect")
                }
            }
        }
        // Shown only when at least one site exists.
        if (sites.isNotEmpty()) {
            TextButton(onClick = onRevokeAll) { Text("Disconnect every site") }
        }
        Text(
            "Copy trading",
            modifier = Modifier.padding(top = 16.dp), color = paper, fontWeight = FontWeight.Bold,
        )
        // With copyWallet "0xA1", this reads "Auto-sign is on for 0xA1."; a blank wallet drops the
        // suffix.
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
