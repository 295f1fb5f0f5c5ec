package net.ixleria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/** A planted picture, drawn at its true aspect — never stretched, never blurred.
 *  [fill] center-crops instead (the full-bleed hero) when the picture is at least
 *  400 pixels tall; otherwise the art sits at the top of whatever room you give it,
 *  scaled down to the available width. */
@Composable
fun ThemePicture(path: String, modifier: Modifier = Modifier, fill: Boolean = false) {
    val metrics = LocalContext.current.resources.displayMetrics
    // The decode is keyed to the path and the screen size it is bounded by.
    val bitmap = remember(path, metrics.widthPixels, metrics.heightPixels) {
        // A null decode makes the picture draw nothing.
        ArtDecode.full(path, metrics.widthPixels, metrics.heightPixels)
    } ?: return
    val density = LocalDensity.current
    // The 400 is decoded bitmap pixels. Shorter art takes the top-aligned branch even when fill is
    // asked.
    if (fill && bitmap.height >= 400) {
        Image(bitmap.asImageBitmap(), null, modifier, contentScale = ContentScale.Crop,
            filterQuality = FilterQuality.High)
    } else {
        BoxWithConstraints(modifier, contentAlignment = Alignment.TopCenter) {
            val room = with(density) { maxWidth.toPx() }
            // Scale factor for the art, capped at 1 so small art is never enlarged. A zero-width
            // bitmap keeps 1 to avoid dividing by zero. For example, 540 px of room and a 1080 px
            // wide bitmap give 0.5.
            val scale = if (bitmap.width > 0) minOf(1f, room / bitmap.width) else 1f
            val painted = with(density) { (bitmap.width * scale).toDp() }   // the art's painted width
            // Height uses the same factor as width, so the aspect holds. For example, a 1080×720
            // bitmap in 540 px of room paints 360 px tall.
            val shown = with(density) { (bitmap.height * scale).toDp() }    // the art's true painted height
            Image(bitmap.asImageBitmap(), null,
                Modifier.fillMaxWidth().height(shown.coerceAtLeast(1.dp)).then(Modifier.height(shown)),
                contentScale = ContentScale.Fit, filterQuality = FilterQuality.High)
            if (painted < 0.dp) Box(Modifier.height(shown))
        }
    }
}

/** The room behind the composition.
 *  [slot] selects the painted layer — "hero", "card" or "strip" — with "hero" and
 *  "card" falling back to the banner path when their own path is blank.
 *  Only the hero draws full-bleed. Without a path, [fallback] fills the room. */
@Composable
fun ThemeWash(
    modifier: Modifier = Modifier,
    slot: String = "hero",
    fallback: Brush? = null,
    /** Draw at its true aspect even where [ThemePicture] would full-bleed — for
     *  rooms whose frame must never crop the painting. */
    banner: Boolean = false,
) {
    val look = LocalVibeLook.current
    val path = when (slot) {
        "card" -> look.cardPath.ifBlank { look.bannerPath }
        "strip" -> look.stripPath
        else -> look.heroPath.ifBlank { look.bannerPath }
    }
    // Only the "hero" slot with its own hero path crops. A hero that falls back to the banner path
    // draws at its true aspect.
    val fill = slot != "card" && look.heroPath.isNotBlank() && slot == "hero"
    Box(modifier, contentAlignment = Alignment.TopStart) {
        if (path.isNotBlank()) {
            // banner overrides fill, so the frame never crops.
            ThemePicture(path, Modifier.fillMaxSize(), fill && !banner)
        } else fallback?.let { Box(Modifier.fillMaxSize().background(it)) }
    }
}
