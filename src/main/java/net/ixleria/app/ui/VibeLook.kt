/*
 * Holds one theme's colors, optional image paths and personal settings as an immutable value, and
 * exports its eight colors as JSON hex strings; a static composition local hands the current look
 * to composables.
 */
package net.ixleria.app.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import org.json.JSONObject

/**
 * UI look: theme colors, image paths and personal settings.
 */
data class VibeLook(
    val id: String,
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val accent: Color,
    val accent2: Color,
    val text: Color,
    val muted: Color,
    val danger: Color = Color(0xFFFB7185),
    val light: Boolean = false,
    // Image paths; empty when unset.
    val heroPath: String = "",
    val bannerPath: String = "",
    val cardPath: String = "",
    val stripPath: String = "",
    val pagePath: String = "",
    val thumbPath: String = "",
    // Personal settings.
    val reducedMotion: Boolean = false,
    val currency: String = "usd",
    val language: String = "en",
    val sounds: Boolean = false,
    val hideBalances: Boolean = false
) {
    /** Theme colors as a JSON object of "#RRGGBB" hex strings. */
    fun colorsJson(): JSONObject = JSONObject()
        .put("bg", hex(bg)).put("surface", hex(surface)).put("surface2", hex(surface2))
        .put("accent", hex(accent)).put("accent2", hex(accent2))
        .put("text", hex(text)).put("muted", hex(muted)).put("danger", hex(danger))

    /**
     * Masking the ARGB int to its low 24 bits drops alpha, so 0xFFFB7185 becomes "#FB7185" and a
     * translucent color is written as opaque.
     */
    private fun hex(c: Color): String =
        "#%06X".format(c.toArgb() and 0xFFFFFF)
}

/**
 * Composables with no provider above them get VibeLooks.purple; changing a static local's provided
 * value recomposes the whole subtree beneath it.
 */
val LocalVibeLook = staticCompositionLocalOf { VibeLooks.purple }
