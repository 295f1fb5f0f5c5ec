package net.ixleria.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Input field colours: the border and cursor follow the field's accent, a focused field
 * is lightened toward white, and text inks aim for a 4.5:1 contrast on the fill.
 */
object InkColors {
    /** Opaque fill: [surface] composited over [bg] unless it is already nearly opaque. */
    fun fill(bg: Color, surface: Color): Color {
        // Surfaces at alpha 0.98 or above skip blending. A surface at alpha 0.99 is taken as is,
        // not mixed with bg.
        val composited = if (surface.alpha >= 0.98f) {
            surface
        } else {
            // Example: a red channel of 1.0 at alpha 0.5 over a bg red of 0.0 gives 0.5.
            composite(surface, bg)
        }
        // Alpha is forced to 1 on both paths, so the fill is always opaque.
        return composited.copy(alpha = 1f)
    }

    /** Text ink readable on [fill]. */
    fun ink(fill: Color, preferred: Color): Color =
        VibeLooks.readable(fill, preferred, 4.5f)

    /** Hint/label ink, with the same 4.5 contrast floor. */
    fun hint(fill: Color, preferred: Color): Color =
        VibeLooks.readable(fill, preferred, 4.5f)

    /**
     * The field frame: the accent pushed toward contrast with the fill. Focused, it is
     * lightened toward white; at rest it is softened toward the fill when that still keeps
     * 3:1 and stays no brighter than the focused frame.
     */
    fun outline(accent: Color, fill: Color, focused: Boolean): Color {
        // The accent's alpha is dropped, so the frame is checked and drawn opaque.
        val base = visible(accent.copy(alpha = 1f), fill)
        val focusTarget = visible(mix(base, Color.White, 0.34f), fill)
        // The rest frame moves 28% of the way back toward the fill. Example: a base red of 1.0 on
        // a fill red of 0.0 gives 0.72.
        val restTarget = mix(base, fill, 0.28f)
        val rest =
            if (VibeLooks.ratio(restTarget, fill) >= 3f &&
                VibeLooks.luma(focusTarget) + 0.02f >= VibeLooks.luma(restTarget)
            ) {
                restTarget
            } else {
                base
            }
        return if (focused) focusTarget else rest
    }

    /**
     * The caret: the focused outline colour when it reaches 3:1 on the fill; otherwise [ink].
     */
    fun cursor(fill: Color, accent: Color, ink: Color): Color {
        val candidate = outline(accent, fill, true)
        // The outline may still fall short of 3:1 after visible's eight steps, so the ink is the
        // fallback.
        return if (VibeLooks.ratio(candidate, fill) >= 3f) candidate else ink
    }

    /** Push [color] toward white (dark fill) or black (light fill) until ≥3:1 on [fill], at most 8 steps. */
    private fun visible(color: Color, fill: Color): Color {
        var candidate = color.copy(alpha = 1f)
        var guard = 0
        // The guard stops after eight mixes, so the result can still fall below 3:1.
        while (VibeLooks.ratio(candidate, fill) < 3f && guard < 8) {
            candidate = mix(
                candidate,
                if (VibeLooks.luma(fill) > 0.55f) Color.Black else Color.White,
                if (VibeLooks.luma(fill) > 0.55f) 0.28f else 0.32f,
            )
            guard += 1
        }
        return candidate
    }

    private fun composite(
        fg: Color,
        bg: Color,
    ): Color {
        // Straight alpha blend: alpha 0 yields bg, alpha 1 yields fg. The output is always opaque.
        val a = fg.alpha
        return Color(
            red = fg.red * a + bg.red * (1f - a),
            green = fg.green * a + bg.green * (1f - a),
            blue = fg.blue * a + bg.blue * (1f - a),
            alpha = 1f,
        )
    }

    /**
     * t=0 returns a and t=1 returns b. The alpha of both inputs is ignored, and the result is
     * opaque.
     */
    private fun mix(
        a: Color,
        b: Color,
        t: Float,
    ): Color =
        Color(
            red = a.red * (1f - t) + b.red * t,
            green = a.green * (1f - t) + b.green * t,
            blue = a.blue * (1f - t) + b.blue * t,
            alpha = 1f,
        )
}
