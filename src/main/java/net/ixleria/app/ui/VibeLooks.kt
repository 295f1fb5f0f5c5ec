/*
 * Defines the shipped color looks and the color math behind them. look() parses each literal and
 * passes text, muted and danger through readable(), which keeps a color only if it reaches a 4.5
 * contrast ratio on bg. fromColors() does the same for JSON input and fills any missing colors
 * from dark. byId() searches only named, so a look must be listed there to be found by id.
 */
package net.ixleria.app.ui

import androidx.compose.ui.graphics.Color
import kotlin.math.pow
import org.json.JSONObject

/** Curated looks shipped in the binary. */
object VibeLooks {
    val dark = look("dark", "#0a0a0a", "#111113", "#17171b", "#a855f7", "#14f195", "#f4f4f5", "#a1a1aa")
    val tide = look("tide", "#041018", "#0a1c2e", "#0e2740", "#14F195", "#38d6f5", "#e8f6fb", "#8eb0c2")

    val purple = look("purple", "#120814", "#1a102c", "#26163d", "#c084fc", "#e879f9", "#f5edff", "#c4b5fd")
    val teal = look("teal", "#041412", "#0a2420", "#103430", "#2dd4bf", "#5eead4", "#d9faf6", "#7ab8b0")

    val nova = look("nova", "#0c0614", "#180c28", "#221038", "#9945FF", "#14F195", "#f3eaff", "#b9a4e0")
    val volt = look("volt", "#050d12", "#0b1a22", "#102830", "#22d3ee", "#14F195", "#e6fbff", "#7cb8c8")

    /**
     * Passing light = true marks the look as light; look() takes the flag as given instead of
     * deriving it from bg.
     */
    val reef = look("reef", "#e7f7fa", "#ffffff", "#d2eef4", "#14b8c9", "#5ee0d0", "#0d3a44", "#4a8490", light = true)
    val cove = look("cove", "#021014", "#061c22", "#0a2c34", "#1ad4d4", "#5ef0d8", "#d8faf8", "#6aa8a8")

    val mist = look("mist", "#1a2433", "#243447", "#344355", "#c45c26", "#e8a86a", "#e6eef6", "#9099a4")
    val mint = look("mint", "#eafaf4", "#ffffff", "#d4f3e6", "#12c48a", "#3ee0c4", "#0f3d32", "#4a8f7c", light = true)
    val navy = look("navy", "#07101f", "#0c1a33", "#122444", "#60a5fa", "#93c5fd", "#e8eefb", "#94a8c9")
    val ion = look("ion", "#0a0818", "#14102c", "#1c1640", "#818cf8", "#a5b4fc", "#ece8ff", "#9aa8e8")
    val graffiti = look("graffiti", "#0e0a12", "#1a1224", "#281830", "#e84ad8", "#b8ff3c", "#f6e8ff", "#c4a0c8")
    val ada = look("ada", "#eef7fd", "#ffffff", "#e3f1fb", "#4aa9e8", "#2ec4bc", "#16324a", "#5a7e96", light = true)
    val sky = look("sky", "#06141c", "#0c2230", "#143040", "#7dd3fc", "#38bdf8", "#e8f6ff", "#8eb8d0")

    private fun look(
        id: String,
        bg: String,
        s1: String,
        s2: String,
        a1: String,
        a2: String,
        t1: String,
        t2: String,
        light: Boolean = false,
    ): VibeLook {
        // The !! assumes every literal parses; a malformed one throws while the object first
        // initializes.
        val bgC = parseHex(bg)!!
        val s1c = parseHex(s1)!!
        val s2c = parseHex(s2)!!
        val a1c = parseHex(a1)!!
        val a2c = parseHex(a2)!!
        val tC = parseHex(t1)!!
        val mC = parseHex(t2)!!

        // Invariant: body text + icons must read on bg (AA)
        val text = readable(bgC, tC, minRatio = 4.5f)
        val muted = readable(bgC, mC, minRatio = 4.5f)
        // danger is not a parameter: every shipped look starts from the same fixed color, replaced
        // only if it falls below 4.5 on that look's bg.
        val icon = readable(bgC, Color(0xFFFB7185), minRatio = 4.5f)

        return VibeLook(
            id = id,
            bg = bgC,
            surface = s1c,
            surface2 = s2c,
            accent = a1c,
            accent2 = a2c,
            text = text,
            muted = muted,
            danger = icon,
            light = light,
        )
    }

    /** Builds a [VibeLook] from a JSON object of hex colors, falling back to [dark] for missing ones. */
    fun fromColors(id: String, colors: JSONObject): VibeLook {
        // A key that is missing or fails parseHex yields null, so that color falls back to the
        // matching dark value.
        val bg = parseHex(colors.optString("bg")) ?: dark.bg
        val surface = parseHex(colors.optString("surface")) ?: dark.surface
        val text = parseHex(colors.optString("text")) ?: dark.text
        val accent = parseHex(colors.optString("accent")) ?: dark.accent
        val accent2 = parseHex(colors.optString("accent2")) ?: dark.accent2
        // Without a surface2, it is derived from surface. On a bright bg (luma above 0.6) each
        // channel drops by 0.06, otherwise it rises by 0.06, so a white surface becomes about 0.94
        // gray.
        val surface2 =
            parseHex(colors.optString("surface2"))
                ?: shift(surface, if (luma(bg) > 0.6f) -0.06f else 0.06f)
        val text1 = readable(bg, text)
        // The default muted is text1 blended 45% toward bg, then checked like text, so a
        // low-contrast blend is replaced by the fallback.
        val mutedRaw = parseHex(colors.optString("muted")) ?: mix(text1, bg, 0.45f)
        val muted = readable(bg, mutedRaw, minRatio = 4.5f)
        // The light cutoff is 0.62, slightly above the 0.6 used for surface2 and the 0.55 used in
        // readable().
        val light = luma(bg) > 0.62f
        return VibeLook(
            id = id.ifBlank { "custom" },
            bg = bg,
            surface = surface,
            surface2 = surface2,
            accent = accent,
            accent2 = accent2,
            text = text1,
            muted = muted,
            light = light,
        )
    }

    /**
     * The id is trimmed and lowercased before matching, so " Tide " finds tide; an unknown id
     * returns dark rather than null.
     */
    fun byId(id: String): VibeLook =
        named.firstOrNull { it.id == id.trim().lowercase() } ?: dark

    /** Named looks. */
    val named: List<VibeLook> =
        listOf(
            dark,
            tide,
            purple,
            navy,
            ion,
            volt,
            nova,
            sky,
            teal,
            reef,
            cove,
            mist,
            mint,
            graffiti,
            ada,
        )

    /** Built-in looks. */
    val builtin: List<VibeLook> = listOf(dark, tide, purple, navy, ion, volt, nova, sky, teal)

    /**
     * Weights the raw gamma-encoded channels without linearizing, unlike relativeLuminance(); here
     * it serves only light/dark thresholds.
     */
    fun luma(color: Color): Float =
        0.2126f * color.red + 0.7152f * color.green + 0.0722f * color.blue

    /** WCAG contrast ratio between two colors. */
    fun ratio(a: Color, b: Color): Float {
        // Ordering the luminances makes the ratio symmetric and at least 1; black on white gives
        // (1.0 + 0.05) / (0.0 + 0.05) = 21.
        val y1 = relativeLuminance(a)
        val y2 = relativeLuminance(b)
        val hi = maxOf(y1, y2)
        val lo = minOf(y1, y2)
        return (hi + 0.05f) / (lo + 0.05f)
    }

    /** Parses `#rgb`, `#rrggbb` or `#aarrggbb` (alpha is dropped) into an opaque color. */
    fun parseHex(raw: String?): Color? {
        val s = raw?.trim()?.removePrefix("#") ?: return null
        val hex =
            when (s.length) {
                // Three digits double each character, so "f0a" becomes "ff00aa"; eight digits drop
                // the leading alpha pair.
                3 -> s.map { "$it$it" }.joinToString("")
                6 -> s
                8 -> s.substring(2)
                else -> return null
            }
        // Non-hex characters make toLongOrNull return null; OR-ing in 0xFF000000 forces full
        // alpha.
        val v = hex.toLongOrNull(16) ?: return null
        return Color(0xFF000000 or v)
    }

    /** Returns [text] if it reaches [minRatio] contrast on [bg], otherwise a near-black or near-white fallback. */
    fun readable(bg: Color, text: Color, minRatio: Float = 4.5f): Color {
        // The fallback is not checked against minRatio; it is chosen only by whether bg luma
        // exceeds 0.55.
        if (ratio(bg, text) >= minRatio) return text
        val white = Color(0xFFF6F3FF)
        val black = Color(0xFF102018)
        return if (luma(bg) > 0.55f) black else white
    }

    private fun relativeLuminance(color: Color): Float {
        fun ch(u: Float): Float =
            if (u <= 0.03928f) u / 12.92f else ((u + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()
        return 0.2126f * ch(color.red) + 0.7152f * ch(color.green) + 0.0722f * ch(color.blue)
    }

    /**
     * Linear blend per channel: t = 0 returns a, t = 1 returns b, and t = 0.45 keeps 55% of a.
     */
    private fun mix(a: Color, b: Color, t: Float): Color {
        return Color(
            a.red * (1f - t) + b.red * t,
            a.green * (1f - t) + b.green * t,
            a.blue * (1f - t) + b.blue * t,
        )
    }

    /**
     * Adds the same delta to each channel and clamps to 0..1, so a channel already at 1 stays 1
     * when lightening.
     */
    private fun shift(color: Color, delta: Float): Color =
        Color(
            red = (color.red + delta).coerceIn(0f, 1f),
            green = (color.green + delta).coerceIn(0f, 1f),
            blue = (color.blue + delta).coerceIn(0f, 1f),
        )
}
