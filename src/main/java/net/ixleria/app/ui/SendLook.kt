/*
 * Compose screens for sending and receiving on Solana, plus small shared pieces (a logo mark,
 * selectable chips and a status badge). SendLook is stateless: the caller passes in every value
 * and callback, and the `review` flag chooses between the edit form and the confirmation summary.
 * ReceiveLook shows a QR code built from the address and, if given, a requested amount and note
 * through PayLinks. Its only local state is whether the request section is open.
 */
package net.ixleria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.ixleria.app.wallet.PayLinks

/**
 * Input fields send each edit to their callback, and the caller decides what happens to it. With
 * review false the screen shows the token, amount, recipient and fee cards, and the Review button
 * is enabled only by canReview; this function does no checking itself. With review true it shows
 * the summary with Approve and Back. Cancel appears in both states.
 */
@Composable
fun ColumnScope.SendLook(
    review: Boolean,
    symbol: String,
    balance: String,
    usdLine: String?,
    tokens: List<String>,
    selected: Int,
    amount: String,
    onAmount: (String) -> Unit,
    usd: Boolean,
    usdReady: Boolean,
    onToggleUsd: () -> Unit,
    onMax: () -> Unit,
    recipient: String,
    onRecipient: (String) -> Unit,
    onPaste: () -> Unit,
    onScan: () -> Unit,
    onPick: (Int) -> Unit,
    status: String?,
    statusBad: Boolean,
    feeMessage: String?,
    remain: String?,
    remainBad: Boolean,
    contactName: String = "",
    onContact: (String) -> Unit = {},
    onSave: () -> Unit = {},
    canReview: Boolean,
    reviewLine: String,
    reviewUsd: String?,
    reviewTo: String,
    reviewName: String? = null,
    onStatus: () -> Unit = {},
    onReview: () -> Unit,
    onApprove: () -> Unit,
    onBack: () -> Unit,
    onCancel: () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        VMark()
        Column {
            Text(if (review) "Review send" else "Send", color = paper, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.4).sp)
            Text("Vibe Network", color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp)
        }
    }
    // When reviewName is set, a badge shows it after a check mark and the address line starts with
    // "Address " instead of "To ". The badge's click is a no-op here.
    if (review) {
        GlassCard {
            Text(reviewLine, color = paper, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
            if (reviewUsd != null) Text(reviewUsd, color = mint, fontWeight = FontWeight.SemiBold)
            if (reviewName != null) SnsBadge("✓ $reviewName", false) {}
            Text((if (reviewName != null) "Address " else "To ") + reviewTo, color = paper, fontFamily = FontFamily.Monospace)
            // The fee amount is a fixed string. feeMessage below is a separate caller-supplied
            // warning shown in the danger colour.
            Text("Network fee 0.000005 SOL. You still approve in the vault.", color = muted)
            if (feeMessage != null) Text(feeMessage, color = danger, fontWeight = FontWeight.Bold)
        }
        VibeButton(onApprove, Modifier.fillMaxWidth()) { Text("Approve with fingerprint") }
        TextButton(onClick = onBack) { Text("Back", color = muted) }
    } else {
        GlassCard {
            Text("TOKEN", color = muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
            Text(symbol, color = paper, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            Text("Balance $balance", color = muted)
            if (usdLine != null) Text(usdLine, color = mint, fontWeight = FontWeight.SemiBold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // Chips are matched to `selected` by list position. A selected value of -1, or any
                // index past the end, highlights no chip. onPick receives the tapped position.
                tokens.forEachIndexed { i, t -> ThemeChip(t, i == selected) { onPick(i) } }
            }
        }
        GlassCard {
            // Only the label follows `usd`. The amount text is passed through unchanged, so the
            // caller must read it as USD or as token units to match the same flag.
            Text(if (usd) "AMOUNT IN USD" else "AMOUNT IN $symbol", color = muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
            OutlinedTextField(
                value = amount, onValueChange = onAmount, modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.headlineMedium.copy(color = paper, fontWeight = FontWeight.Bold),
                placeholder = { Text("0.00", color = muted) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                ThemeChip("Max", false) { onMax() }
                // This chip is highlighted while USD mode is on. With usdReady false its clickable
                // is disabled and, unless highlighted, its text turns muted.
                ThemeChip(if (usd) "Show $symbol" else "Show USD", usd, enabled = usdReady) { onToggleUsd() }
            }
            // The hint needs both conditions: the price not ready and `selected` negative. If a
            // token at index 0 or above is selected, no hint shows even without a price.
            if (!usdReady && selected < 0) Text("USD price is not loaded yet.", color = muted, fontSize = 12.sp)
        }
        GlassCard {
            Text("RECIPIENT", color = muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
            OutlinedTextField(value = recipient, onValueChange = onRecipient, modifier = Modifier.fillMaxWidth(), textStyle = MaterialTheme.typography.bodyLarge.copy(color = paper))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                ThemeChip("Paste", false) { onPaste() }
                ThemeChip("Scan QR", false) { onScan() }
            }
            // The badge appears only for a non-null status. statusBad tints it red, and a tap
            // calls onStatus, which defaults to a no-op.
            if (status != null) SnsBadge(status, statusBad) { onStatus() }
            // The contact name and Save callback have empty or no-op defaults, so callers that
            // don't pass them get a field and button that do nothing.
            OutlinedTextField(
                value = contactName, onValueChange = onContact, modifier = Modifier.fillMaxWidth(),
                label = { Text("Name for this address") }, singleLine = true
            )
            TextButton(onClick = onSave) { Text("Save contact", color = mint) }
        }
        GlassCard {
            Text("Network fee 0.000005 SOL.", color = muted)
            // remainBad only changes the colour of the remaining-balance line. Nothing here blocks
            // Review; that is left to canReview.
            if (remain != null) Text(remain, color = if (remainBad) danger else paper, fontWeight = FontWeight.SemiBold)
            if (feeMessage != null) Text(feeMessage, color = danger, fontWeight = FontWeight.Bold)
        }
        VibeButton(onReview, Modifier.fillMaxWidth(), enabled = canReview) { Text("Review") }
    }
    TextButton(onClick = onCancel) { Text("Cancel", color = muted) }
}

/**
 * A 36dp rounded square with a mint-to-brass gradient, used as the header logo on both screens.
 */
@Composable
private fun VMark() {
    Box(Modifier.size(36.dp).clip(RoundedCornerShape(12.dp)).background(Brush.linearGradient(listOf(mint, brass))), contentAlignment = Alignment.Center) {
        Text("V", color = ink, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * `on` takes priority over `enabled` for colour: a highlighted chip always has the gradient and
 * ink text. Off and enabled gives paper text on surface2, and off and disabled gives muted text.
 * clickable(enabled = false) ignores taps but still draws the chip.
 */
@Composable
internal fun ThemeChip(label: String, on: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    val bg = Brush.horizontalGradient(if (on) listOf(brass, mint) else listOf(surface2, surface2))
    Text(
        label,
        Modifier.clip(pill).background(bg).clickable(enabled = enabled, onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (on) ink else if (enabled) paper else muted, fontSize = 13.sp, fontWeight = FontWeight.Bold
    )
}

/** Tinted, clickable status line; [bad] switches it to the danger colour. */
@Composable
private fun SnsBadge(text: String, bad: Boolean, onClick: () -> Unit) {
    // Clip comes before background and border so both follow the rounded shape. Padding comes
    // after clickable so the padded area is tappable too. The fill and border use the same hue at
    // 16% and 55% alpha.
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (bad) danger.copy(alpha = 0.16f) else mint.copy(alpha = 0.16f))
            .border(1.dp, if (bad) danger.copy(alpha = 0.55f) else mint.copy(alpha = 0.55f), RoundedCornerShape(16.dp))
            .clickable { onClick() }
            .padding(12.dp),
        color = if (bad) danger else paper, fontWeight = FontWeight.SemiBold
    )
}

/**
 * Unlike SendLook, this screen keeps one piece of state itself, the open flag for the request
 * section. Request amount, note and link are still owned by the caller.
 */
@Composable
fun ColumnScope.ReceiveLook(
    address: String,
    request: String,
    onRequest: (String) -> Unit,
    note: String,
    onNote: (String) -> Unit,
    link: String?,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onCopyLink: () -> Unit,
    ask: Boolean = false,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        VMark()
        Text("Receive", color = paper, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.4).sp)
    }
    // A blank request, including whitespace only, encodes the bare address. Otherwise PayLinks
    // builds a URI from the address, request, "SOL" and note. This value feeds only the QR code,
    // not the link text shown below.
    val payUri = if (request.isBlank()) address else PayLinks.solanaUri(address, request, "SOL", note)
    Box(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .border(1.dp, Brush.linearGradient(listOf(mint, brass)), RoundedCornerShape(28.dp))
            .background(panel.copy(alpha = 0.72f))
            .padding(14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The white padded backing keeps a light area around the code whatever the panel colour
        // behind it.
        Box(
            Modifier.clip(RoundedCornerShape(22.dp))
                .background(Color.White)
                .padding(12.dp)
        ) { MarkedQr(payUri) }
    }
    Text("Your Solana Address", color = muted, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    Text(
        address,
        color = paper,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(panel.copy(alpha = 0.92f))
            .border(1.dp, line, RoundedCornerShape(18.dp))
            .padding(14.dp),
        textAlign = TextAlign.Center
    )
    // Copy and Share callbacks get no arguments, so the caller must supply the address or payload
    // itself.
    VibeButton(onCopy, Modifier.fillMaxWidth()) { Text("Copy address") }
    VibeGhostButton(onShare, Modifier.fillMaxWidth()) { Text("Share") }
    Text(
        "Solana network only. Send SOL or any Solana token to this address.",
        color = muted, fontSize = 13.sp, modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
    )
    // remember computes the initial value only on first composition. It opens if `ask` is true or
    // a request already exists. Later changes to ask or request don't move it; only the toggle
    // button does.
    var open by remember { mutableStateOf(ask || request.isNotBlank()) }
    TextButton(onClick = { open = !open }, Modifier.fillMaxWidth()) {
        Text(if (open) "Hide request amount" else "Request an amount", color = mint, fontWeight = FontWeight.Bold)
    }
    if (open) {
        GlassCard {
            OutlinedTextField(
                request,
                onRequest,
                Modifier.fillMaxWidth(),
                label = { Text("Requested amount") },
            )
            OutlinedTextField(
                note,
                onNote,
                Modifier.fillMaxWidth(),
                label = { Text("Note, optional") },
            )
            // The link text and its copy button appear only when the caller passes a non-null
            // link. Otherwise the section shows just the two fields.
            if (link != null) {
                Text(link, color = muted, modifier = Modifier.fillMaxWidth())
                TextButton(onClick = onCopyLink) { Text("Copy request link", color = mint) }
            }
        }
    }
}
