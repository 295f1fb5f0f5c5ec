/*
 * Builds the app's bottom navigation bars and round action buttons in Compose. VibeBottomBar lays
 * out one equal-width column per entry of VibeShell.tabs, highlights the selected screen and gives
 * Screen.Swap a larger gradient circle. Its WalletModel overload reads and writes model.screen, so
 * a tap changes the shown screen. AppDock does the same for MoreDock.labels using plain strings,
 * and draws each icon with DockGlyph on a 24-unit grid scaled to its canvas. No selection state is
 * held here; it always comes from the caller.
 */
package net.ixleria.app.ui.shell

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.ixleria.app.ui.Mint
import net.ixleria.app.ui.Muted
import net.ixleria.app.ui.OnAccent
import net.ixleria.app.ui.Paper
import net.ixleria.app.ui.Surface2
import net.ixleria.app.ui.VibeButtonBrush
import net.ixleria.app.wallet.MoreDock
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.WalletModel

@Composable
fun VibeBottomBar(model: WalletModel) {
    // Passing the model's screen plus a setter keeps WalletModel as the one source of selection,
    // while the overload below only reports taps.
    VibeBottomBar(selected = model.screen) { model.screen = it }
}

@Composable
fun VibeBottomBar(selected: Screen, onSelect: (Screen) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each tab has weight 1f, so n tabs split the row evenly; five tabs in a 400dp row minus
        // 8dp horizontal padding get 78.4dp each.
        VibeShell.tabs.forEach { tab ->
            val on = selected == tab
            // Swap is drawn as the primary tab whether or not it is selected: a gradient fill,
            // 52dp instead of 44dp, and a Mint label.
            val primary = tab == Screen.Swap
            Column(
                Modifier
                    .weight(1f)
                    .semantics { contentDescription = VibeShell.label(tab) }
                    .clickable { onSelect(tab) }
                    .padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Box(
                    modifier = Modifier
                        .size(if (primary) 52.dp else 44.dp)
                        .clip(CircleShape)
                        .then(
                            if (primary) Modifier.background(VibeButtonBrush)
                            else Modifier.background(if (on) Mint.copy(alpha = 0.18f) else Surface2)
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = VibeShell.label(tab).take(1),
                        color = when {
                            // The branch order matters: primary is tested first, so a selected
                            // Swap still uses OnAccent on its gradient rather than Mint.
                            primary -> OnAccent
                            on -> Mint
                            else -> Muted
                        },
                        fontWeight = FontWeight.Bold,
                    )
                }
                Text(
                    text = VibeShell.label(tab),
                    modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                    color = if (on || primary) Mint else Muted,
                    fontSize = 11.sp,
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
fun CircleAction(label: String, onClick: () -> Unit, gradient: Boolean = false, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .semantics { contentDescription = label }
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // Wrapping Surface2 in a two-stop gradient of the same colour gives both branches a Brush,
        // so one background call covers either look.
        val fill = if (gradient) VibeButtonBrush else Brush.linearGradient(listOf(Surface2, Surface2))
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(fill),
            contentAlignment = Alignment.Center,
        ) {
            Text(label.take(1), color = if (gradient) OnAccent else Mint, fontWeight = FontWeight.Bold)
        }
        // The label may wrap to two lines before it is cut with an ellipsis.
        Text(
            label,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            color = Paper,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

@Composable
fun AppDock(
    selected: String = "Wallet",
    onSelect: (String) -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Surface2)
            .padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selection is an exact string match, so a selected value absent from MoreDock.labels
        // leaves every item unhighlighted.
        MoreDock.labels.forEach { label ->
            val on = label == selected
            Column(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (on) Mint.copy(alpha = 0.22f) else Color.Transparent)
                    .clickable { onSelect(label) }
                    .padding(vertical = 6.dp)
                    .semantics { contentDescription = label },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                DockGlyph(label, if (on) Paper else Muted)
                // "More" shows only its glyph, which falls to the three-dot branch of strokeGlyph.
                if (label != "More") {
                    Text(
                        label,
                        color = if (on) Paper else Muted,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Clip,
                    )
                }
            }
        }
    }
}

@Composable
private fun DockGlyph(label: String, color: Color) {
    Canvas(Modifier.size(24.dp)) {
        strokeGlyph(label, color)
    }
}

// Draws the dock icon for the label on a 24-unit grid scaled to the canvas.
private fun DrawScope.strokeGlyph(label: String, color: Color) {
    // s converts grid units to pixels; a 24dp canvas at density 2 is 48px, so s = 2 and the stroke
    // is 3.5px wide. minDimension keeps the glyph square in a non-square canvas.
    val s = size.minDimension / 24f
    val stroke = Stroke(
        width = s * 1.75f,
        cap = StrokeCap.Round,
        join = StrokeJoin.Round,
    )
    fun xy(x: Float, y: Float) = Offset(x * s, y * s)
    // Strokes a polyline through the given x/y pairs.
    fun line(vararg pts: Float) {
        val path = Path()
        // pts are read as x,y pairs: the first pair starts the path and each later pair adds one
        // straight segment.
        path.moveTo(pts[0] * s, pts[1] * s)
        for (i in 2 until pts.size step 2) {
            path.lineTo(pts[i] * s, pts[i + 1] * s)
        }
        drawPath(path, color, style = stroke)
    }
    when (label) {
        "Wallet" -> {
            // The wallet outline is one path, and the filled dot marks the clasp at (16, 13.2).
            line(4f, 8f, 19f, 8f, 19f, 6.5f, 6.5f, 6.5f, 4f, 8f, 4f, 18f, 20f, 18f, 20f, 8f)
            drawCircle(color, radius = s * 1.1f, center = xy(16f, 13.2f))
        }
        "Home" -> {
            line(4f, 10.5f, 12f, 4f, 20f, 10.5f, 20f, 20f, 15f, 20f, 15f, 14f, 9f, 14f, 9f, 20f, 4f, 20f, 4f, 10.5f)
        }
        "Swap" -> {
            line(7f, 7f, 18f, 7f, 15f, 4f)
            line(17f, 17f, 6f, 17f, 9f, 20f)
        }
        "Insights" -> {
            // The vertical axis runs up and back down before the baseline, so a single path draws
            // the L-shaped axes.
            line(4f, 19f, 4f, 6f, 4f, 19f, 20f, 19f)
            line(8f, 15f, 11f, 11f, 14f, 13f, 18f, 7f)
        }
        "Signal" -> {
            // Compose measures arc angles clockwise from three o'clock, so 200° to 340° is the
            // upper part; both arcs share the centre (12, 15), with the dot just below at (12,
            // 16).
            drawArc(color, 200f, 140f, false, topLeft = xy(5f, 8f), size = Size(s * 14f, 14f * s), style = stroke)
            drawArc(color, 210f, 120f, false, topLeft = xy(8.5f, 11.5f), size = Size(s * 7f, 7f * s), style = stroke)
            drawCircle(color, s * 1.2f, center = xy(12f, 16f))
        }
        else -> {
            // Any label not matched above, including "More", gets three dots spaced 6 units apart
            // on the centre line.
            drawCircle(color, s * 1.6f, xy(6f, 12f))
            drawCircle(color, s * 1.6f, xy(12f, 12f))
            drawCircle(color, s * 1.6f, xy(18f, 12f))
        }
    }
}
