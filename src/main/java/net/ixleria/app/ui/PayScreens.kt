/*
 * Covers paying, requesting and scanning. PayScreen edits a pending pay request held in the model
 * and hands it to reviewPay, and ScanScreen turns a photo or pasted text into a result string.
 * readQr and MarkedQr decode and draw QR codes with ZXing. PayBody holds no state and only reports
 * edits.
 */
package net.ixleria.app.ui

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import net.ixleria.app.wallet.PayLinks
import net.ixleria.app.wallet.SolanaRpc
import net.ixleria.app.wallet.WalletModel

/** A pay link under review: the fields come prefilled from the link; Review hands it to the send sheet. */
@Composable
fun PayScreen(model: WalletModel) {
    // With no pending request there is nothing to edit, so a short notice with a Back button is
    // drawn instead and the function stops here.
    val req = model.pendingPay ?: return Page {
        Text("This pay link is gone.", color = muted)
        TextButton(onClick = { model.back() }) { Text("Back") }
    }
    // The recipient is stored inside pendingPay, while amount, token and memo sit in separate
    // model fields. Review copies those three back into the request, with blanks becoming null,
    // before reviewPay reads it.
    PayBody(
        to = req.to, tokens = model.tokens, amount = model.payAmount, token = model.payToken, memo = model.payMemo,
        onTo = { model.pendingPay = req.copy(to = it.trim()) },
        onAmount = { model.payAmount = it },
        onToken = { model.payToken = it },
        onReview = {
            // A blank token or "SOL" pays in native SOL.
            model.pendingPay = req.copy(
                amount = model.payAmount.ifBlank { null },
                spl = model.payToken.takeIf { it.isNotBlank() && it != "SOL" },
                memo = model.payMemo.ifBlank { null },
            )
            model.reviewPay()
        },
        onMemo = { model.payMemo = it },
        onBack = { model.back() },
    )
}

@Composable
fun PayBody(
    to: String,
    tokens: List<SolanaRpc.TokenRow>,
    amount: String,
    token: String,
    memo: String,
    onTo: (String) -> Unit,
    onAmount: (String) -> Unit,
    onToken: (String) -> Unit,
    onReview: () -> Unit,
    onMemo: (String) -> Unit,
    onBack: () -> Unit,
) = Page {
    Text("Pay", style = MaterialTheme.typography.headlineSmall)
    Text("Check where this link sends money. Nothing moves until you approve it in the vault.", color = muted)
    OutlinedTextField(to, onTo, Modifier.fillMaxWidth(), label = { Text("To") })
    OutlinedTextField(amount, onAmount, Modifier.fillMaxWidth(), label = { Text("Amount") }, singleLine = true)
    OutlinedTextField(token, onToken, Modifier.fillMaxWidth(), label = { Text("Token (SOL or mint)") }, singleLine = true)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The SOL chip counts as selected for a blank field as well as for the literal SOL.
        ThemeChip("SOL", token.isBlank() || token == "SOL") { onToken("SOL") }
        // Token chips match on mint, so a typed mint that is not among the tokens leaves every
        // chip unselected.
        tokens.forEach { t -> ThemeChip(t.symbol, token == t.mint) { onToken(t.mint) } }
    }
    OutlinedTextField(memo, onMemo, Modifier.fillMaxWidth(), label = { Text("Note") })
    // Only the recipient is checked before Review, and a blank amount is passed on as null.
    VibeButton(onReview, Modifier.fillMaxWidth(), enabled = to.isNotBlank()) { Text("Review") }
    TextButton(onClick = onBack) { Text("Cancel", color = muted) }
}

/** Receive with the request-amount panel open. */
@Composable
fun RequestScreen(model: WalletModel) = ReceiveScreen(model, ask = true)

/** Reads a code from a photo or from pasted text; Use reports the text, Cancel reports nothing. */
@Composable
fun ScanScreen(onResult: (String?) -> Unit, onCancel: () -> Unit) {
    val context = LocalContext.current
    var text by remember { mutableStateOf("") }
    var note by remember { mutableStateOf<String?>(null) }
    // TakePicturePreview returns a small bitmap, or null when the camera is cancelled. A cancel
    // leaves the note untouched, while a photo without a readable code sets it.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { photo ->
        val found = photo?.let(::readQr)
        if (found != null) onResult(found) else if (photo != null) note = "No QR code in that photo. Try again closer."
    }
    Page {
        Text("Scan a code", style = MaterialTheme.typography.headlineSmall)
        VibeButton({ note = null; camera.launch(null) }, Modifier.fillMaxWidth()) { Text("Take a photo of the code") }
        note?.let { Text(it, color = danger) }
        OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text("Or paste an address or pay link") })
        ThemeChip("Paste", false) {
            // Reads only the first clip item, and an empty or missing clip leaves the field as it
            // was.
            val clip = context.getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)?.text?.toString().orEmpty()
            if (clip.isNotBlank()) text = clip.trim()
        }
        VibeGhostButton({ onResult(text.trim()) }, Modifier.fillMaxWidth(), enabled = text.isNotBlank()) { Text("Use") }
        TextButton(onClick = onCancel) { Text("Cancel", color = muted) }
    }
}

/** The text of the first QR code in [bitmap], or null. */
internal fun readQr(bitmap: Bitmap): String? {
    // getPixels fills one ARGB int per pixel, row after row, with the bitmap width as stride; a
    // 640 by 480 photo needs 307200 ints.
    val px = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(px, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, px)
    // decode throws when it finds no code or cannot read one, and runCatching turns any such
    // exception into null.
    return runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text }.getOrNull()
}

/** The QR code of [data] (an address or a solana: pay URI), dark modules on the caller's light backing. */
@Composable
fun MarkedQr(data: String) {
    // Width and height 0 let the writer pick its own size, giving one matrix cell per module, and
    // MARGIN 0 drops the quiet zone. The matrix is rebuilt only when data changes.
    val matrix = remember(data) { QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 0)) }
    Canvas(Modifier.size(220.dp).semantics { contentDescription = data }) {
        // Cells are square and sized from the shorter side; for example, a 660 px canvas over 33
        // modules gives 20 px per module.
        val cell = size.minDimension / matrix.width
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            // Only dark modules are painted, so light modules come from whatever lies behind the
            // canvas.
            if (matrix[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
        }
    }
}

/** Shares the receive address with its https pay link. */
fun shareReceive(context: Context, address: String) {
    // The https link carries only the address, with amount, token and note left null.
    ShareSheet.present(context, "My Solana address", address, PayLinks.httpsLink(address, null, null, null), null)
}
