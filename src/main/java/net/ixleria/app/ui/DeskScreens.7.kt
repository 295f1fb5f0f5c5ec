package net.ixleria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import net.ixleria.app.wallet.CopyRuntime
import net.ixleria.app.wallet.WalletModel

@Composable
internal fun Field(v: String, on: (String) -> Unit, hint: String) {
    // The hint shows only while the text is empty, and inner() must still run, or the editable
    // text is never drawn.
    BasicTextField(
        value = v, onValueChange = on, modifier = Modifier.fillMaxWidth()
            .padding(top = 10.dp).clip(RoundedCornerShape(14.dp)).background(panel)
            .padding(12.dp),
        textStyle = TextStyle(color = paper), cursorBrush = SolidColor(brass),
        decorationBox = { inner -> if (v.isEmpty()) Text(hint, color = muted); inner() },
    )
}

/**
 * Formats in the device's default locale and time zone.
 */
internal fun stamp(ms: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(ms))

// Signed dollar amount: two decimals from 1 up, four below, e.g. +$1.23, −$0.0040.
internal fun signed(n: Double): String {
    // Zero, including -0.0, gets the plus sign because the test is n >= 0.
    val sign = if (n >= 0) "+" else "−"
    val a = kotlin.math.abs(n)
    // The cutoff is checked before rounding, so 0.99996 prints as +$1.0000. The decimal separator
    // follows the default locale.
    return sign + "$" + if (a >= 1) "%.2f".format(a) else "%.4f".format(a)
}

@Composable
fun SitesScreen(model: WalletModel) = SitesBody(
    sites = model.siteRows, copyArmed = CopyRuntime.armed(LocalContext.current),
    copyWallet = model.settings.copyWallet, signInAuto = model.signInAuto,
    onRevoke = model::revokeSite, onRevokeAll = model::revokeAllSites,
    onStopCopy = { model.stopCopyGrant() },
    onRevokeSignIn = { model.allowSignInMessages(false) }, onBack = model::back,
)
