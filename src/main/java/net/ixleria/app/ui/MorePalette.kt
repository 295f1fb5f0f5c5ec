package net.ixleria.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Colours for the tiles and glyphs of the More page.
 */
object MorePalette {
    /** The accent source for a tile: "accent2" for the explore section, else "accent". */
    fun role(section: String, index: Int): String = if (section.equals("explore", ignoreCase = true)) {
        "accent2"
    } else {
        "accent"
    }

    /** Tile tone: [surface] blended 18% toward [accent]. */
    fun tile(surface: Color, accent: Color): Color = Color(
        red = surface.red * 0.82f + accent.red * 0.18f,
        green = surface.green * 0.82f + accent.green * 0.18f,
        blue = surface.blue * 0.82f + accent.blue * 0.18f,
        alpha = 1f,
    )

    /** Glyph ink: the role's accent while it reaches 3:1 on the tile; else [text]. */
    fun glyph(role: String, accent: Color, accent2: Color, tile: Color, text: Color): Color {
        // Any role other than exactly "accent2" falls back to accent. The match is case-sensitive
        // here, unlike in role.
        val source = if (role == "accent2") accent2 else accent
        return if (VibeLooks.ratio(
                tile,
                source,
            ) >= 3f
        ) {
            // The accent only shows on the tile at 3:1 or better; below that the plain text ink is
            // used. Example for tile: a surface red of 1.0 with an accent red of 0.0 gives 0.82.
            source
        } else {
            text
        }
    }
}
