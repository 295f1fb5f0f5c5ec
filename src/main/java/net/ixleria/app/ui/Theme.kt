/*
 * Sets up the app's Compose theme. It holds fixed colors and bundled fonts, composable getters
 * that read each palette token from the look held in LocalVibeLook, and ready-made pieces (a
 * backdrop, two pill buttons, a card and a warning block) that draw with those tokens. VibeTheme
 * has to wrap the UI tree, because it provides the look and also maps it onto a Material color
 * scheme, so Material components and the token getters agree. The two buttons share one press
 * pattern: an interaction source feeds a pressed state, which drives an animated scale, and a
 * feedback call runs before each click. Both are gated by a motion check.
 */
package net.ixleria.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.ixleria.app.R

// The live palette is a set of tokens read from LocalVibeLook, so providing a different
// look re-skins everything below it.
/** Fixed "profit" green. */
val Profit = Color(0xFF16C784)

/** Dark ink used for content on accent fills. */
val OnAccent = Color(0xFF050505)

// --- Bundled fonts (Inter body, Space Grotesk display).
private val InterFamily = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold),
)
/**
 * Only Medium and Bold are bundled for the display family, and the display styles below ask for
 * only those two weights.
 */
private val DisplayFamily = FontFamily(
    Font(R.font.space_grotesk_medium, FontWeight.Medium),
    Font(R.font.space_grotesk_bold, FontWeight.Bold),
)
/**
 * Headline and title styles use the display family, while body and label styles use Inter. Any
 * Material style not listed keeps the Typography default. Negative letter spacing tightens the
 * large headlines, for example -0.8sp on the 36sp headlineLarge, while the 11sp labelMedium is
 * spread by 1.4sp.
 */
private val VibeTypography = Typography(
    headlineLarge = TextStyle(fontFamily = DisplayFamily, fontWeight = FontWeight.Bold, fontSize = 36.sp,
        lineHeight = 38.sp, letterSpacing = (-0.8).sp),
    headlineMedium = TextStyle(fontFamily = DisplayFamily, fontWeight = FontWeight.Bold, fontSize = 28.sp,
        letterSpacing = (-0.4).sp),
    headlineSmall = TextStyle(fontFamily = DisplayFamily, fontWeight = FontWeight.Bold, fontSize = 22.sp,
        letterSpacing = (-0.3).sp),
    titleLarge = TextStyle(fontFamily = DisplayFamily, fontWeight = FontWeight.Bold, fontSize = 20.sp),
    titleMedium = TextStyle(fontFamily = DisplayFamily, fontWeight = FontWeight.Medium, fontSize = 16.sp),
    bodyLarge = TextStyle(fontFamily = InterFamily, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 22.sp),
    bodyMedium = TextStyle(fontFamily = InterFamily, fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontFamily = InterFamily, fontWeight = FontWeight.Normal, fontSize = 12.sp, lineHeight = 16.sp),
    labelLarge = TextStyle(fontFamily = InterFamily, fontWeight = FontWeight.Bold, fontSize = 13.sp, letterSpacing = 0.4.sp),
    labelMedium = TextStyle(fontFamily = InterFamily, fontWeight = FontWeight.Bold, fontSize = 11.sp, letterSpacing = 1.4.sp),
)

/**
 * GlassCard uses this shape for both its clip and its border, so the two outlines match.
 */
val CardShape = RoundedCornerShape(22.dp)
/**
 * Compose scales corner sizes down when they exceed the shape's size, so this radius gives fully
 * round ends at any height, including the 48dp minimum of the buttons below.
 */
val Pill = RoundedCornerShape(999.dp)

// Palette tokens — read a Composable's color once (`val ink = Ink`) for drawing.
val Ink: Color @Composable get() = LocalVibeLook.current.bg
/**
 * Each getter reads LocalVibeLook at the point of the call, so a nested VibeTheme changes what it
 * returns for its subtree only.
 */
val Panel: Color @Composable get() = LocalVibeLook.current.surface
val Surface2: Color @Composable get() = LocalVibeLook.current.surface2
val Paper: Color @Composable get() = LocalVibeLook.current.text
val Muted: Color @Composable get() = LocalVibeLook.current.muted
val Mint: Color @Composable get() = LocalVibeLook.current.accent2
val Purple: Color @Composable get() = LocalVibeLook.current.accent
/**
 * Cyan and Mint both resolve to accent2, and Purple and SolanaPurple both resolve to accent, so
 * each pair is always the same color.
 */
val Cyan: Color @Composable get() = LocalVibeLook.current.accent2
val SolanaPurple: Color @Composable get() = LocalVibeLook.current.accent
/**
 * The hairline is accent2 with an alpha that depends on the look. A light look gets 0.28 and a
 * dark look gets 0.16, which gives the line more weight on pale backgrounds.
 */
val Line: Color @Composable get() = LocalVibeLook.current.accent2.copy(alpha = if (LocalVibeLook.current.light) 0.28f else 0.16f)
val Danger: Color @Composable get() = LocalVibeLook.current.danger
// Tinted "danger zone" surface for destructive-action fills.
val DangerBg: Color @Composable get() = LocalVibeLook.current.danger.copy(alpha = 0.18f)

val Brass: Color @Composable get() = LocalVibeLook.current.accent        // accent (selection, tags)
val Moss: Color @Composable get() = LocalVibeLook.current.accent2        // accent2 (gains)
/**
 * With no center or radius given, the glow is centered in the area being drawn and fades to
 * transparent at its edge.
 */
val VibeGlow: Brush @Composable get() =
    Brush.radialGradient(listOf(LocalVibeLook.current.accent.copy(alpha = 0.22f), Color.Transparent))

/**
 * Runs from accent on the left to accent2 on the right. VibeButton uses it only while the button
 * is enabled.
 */
val VibeButtonBrush: Brush @Composable get() =
    Brush.horizontalGradient(listOf(LocalVibeLook.current.accent, LocalVibeLook.current.accent2))

// Lowercase names the screens read for the same tokens (own JVM names: getPaper is taken).
@get:JvmName("inkAlias") val ink: Color @Composable get() = Ink
@get:JvmName("panelAlias") val panel: Color @Composable get() = Panel
@get:JvmName("surface2Alias") val surface2: Color @Composable get() = Surface2
@get:JvmName("paperAlias") val paper: Color @Composable get() = Paper
@get:JvmName("mutedAlias") val muted: Color @Composable get() = Muted
@get:JvmName("mintAlias") val mint: Color @Composable get() = Mint
@get:JvmName("lineAlias") val line: Color @Composable get() = Line
@get:JvmName("dangerAlias") val danger: Color @Composable get() = Danger
@get:JvmName("brassAlias") val brass: Color @Composable get() = Brass
/**
 * Unlike the aliases around it, this one is a plain value with no composable getter, holding the
 * same shape object as Pill.
 */
@get:JvmName("pillAlias") val pill = Pill
@get:JvmName("vibeButtonBrushAlias") val vibeButtonBrush: Brush @Composable get() = VibeButtonBrush

@Composable
fun VibeTheme(look: VibeLook = VibeLooks.purple, content: @Composable () -> Unit) {
    // Both branches pass the same roles. The choice of builder only decides the defaults for
    // Material roles that are not passed here.
    val scheme = if (look.light) lightColorScheme(
        primary = look.accent, onPrimary = OnAccent, secondary = look.accent2,
        onSecondary = look.text, tertiary = look.accent2,
        background = look.bg, onBackground = look.text,
        surface = look.surface, onSurface = look.text, surfaceVariant = look.surface2,
        onSurfaceVariant = look.muted, error = look.danger,
    ) else darkColorScheme(
        primary = look.accent, onPrimary = OnAccent, secondary = look.accent2,
        onSecondary = look.text, tertiary = look.accent2,
        background = look.bg, onBackground = look.text,
        surface = look.surface, onSurface = look.text, surfaceVariant = look.surface2,
        onSurfaceVariant = look.muted, error = look.danger,
    )
    // The look is provided outside MaterialTheme, so content sees both the scheme and
    // LocalVibeLook.
    CompositionLocalProvider(LocalVibeLook provides look) {
        MaterialTheme(colorScheme = scheme, typography = VibeTypography, content = content)
    }
}

/** The app backdrop: the palette background, the "hero" wash and a soft accent glow. */
@Composable
fun VibeBackdrop(content: @Composable () -> Unit) {
    val look = LocalVibeLook.current
    // Children of a Box draw in order: the background fill, then the hero wash, then the glow,
    // then the content.
    Box(Modifier.fillMaxSize().background(look.bg)) {
        ThemeWash(slot = "hero", modifier = Modifier.fillMaxSize())
        // Soft accent glow over the canvas.
        Box(
            Modifier.fillMaxSize().background(
                Brush.radialGradient(
                    listOf(look.accent.copy(alpha = 0.16f), Color.Transparent),
                    radius = 900f,
                )
            )
        )
        // Content comes last so that it draws above every backdrop layer.
        content()
    }
}

/** The one bold CTA shape — a pill with a two-tone gradient. */
@Composable
fun VibeButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // When disabled, the button uses a flat two-stop gradient of Surface2, so background receives
    // a Brush in both branches.
    val brush = if (enabled) VibeButtonBrush
    else Brush.horizontalGradient(listOf(Surface2, Surface2))
    // Pressed feedback: a quick scale on press (when motion is allowed) and a "tick" on click.
    val press = remember { MutableInteractionSource() }
    // The same interaction source is passed to clickable below, so this state follows real touches
    // on the button.
    val pressed by press.collectIsPressedAsState()
    val view = LocalView.current
    val ctx = view.context
    val motionOk = VibeFeel.motionAllowed(ctx, LocalVibeLook.current.reducedMotion)
    // When pressed and motion is allowed, the scale animates to 0.97 over 90ms. With reduced
    // motion the target stays at 1 and the tween is 0ms, so nothing visible happens.
    val scale by animateFloatAsState(
        targetValue = if (pressed && motionOk) 0.97f else 1f,
        animationSpec = tween(if (motionOk) 90 else 0), label = "press",
    )
    val ripple = LocalIndication.current
    // The caller's modifier goes first. The scale lives in a graphics layer, so it never changes
    // the layout size. The clip comes before the background and the click handling, so the fill
    // and ripple keep the pill outline, and the padding insets the content inside the touch area.
    Box(
        modifier. heightIn(min = 48.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(Pill)
            .background(brush)
            .clickable(interactionSource = press, indication = ripple, enabled = enabled,
                onClick = { VibeFeel.play(view, "tick"); onClick() })
            .padding(horizontal = 18.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // OnAccent ink sits on the gradient. A disabled button switches to Muted so its content
        // fades along with the grey fill.
        CompositionLocalProvider(LocalContentColor provides if (enabled) OnAccent else Muted) {
            Row(verticalAlignment = Alignment.CenterVertically, content = content)
        }
    }
}

/**
 * Uses the same press and scale handling as VibeButton, but draws a Surface2 fill with a hairline
 * border instead of the gradient.
 */
@Composable
fun VibeGhostButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val press = remember { MutableInteractionSource() }
    val pressed by press.collectIsPressedAsState()
    val view = LocalView.current
    val ctx = view.context
    val motionOk = VibeFeel.motionAllowed(ctx, LocalVibeLook.current.reducedMotion)
    val scale by animateFloatAsState(
        targetValue = if (pressed && motionOk) 0.97f else 1f,
        animationSpec = tween(if (motionOk) 90 else 0), label = "press",
    )
    val ripple = LocalIndication.current
    // The border is drawn after the background, so it stays visible on top of the fill.
    Box(
        modifier. heightIn(min = 48.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(Pill)
            .background(Surface2)
            .border(1.dp, Line, Pill)
            .clickable(interactionSource = press, indication = ripple, enabled = enabled,
                onClick = { VibeFeel.play(view, "tick"); onClick() })
            .padding(horizontal = 18.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The content color is Paper whether or not the button is enabled. Disabling it only
        // blocks clicks.
        CompositionLocalProvider(LocalContentColor provides Paper) {
            Row(verticalAlignment = Alignment.CenterVertically, content = content)
        }
    }
}

/** A glass card: translucent panel, hairline border, generous radius. */
@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // At 0.92 alpha, a little of the backdrop shows through the panel. Because the padding comes
    // after the border, content sits 16dp inside the outline.
    Column(
        modifier
            .clip(CardShape)
            .background(Panel.copy(alpha = 0.92f))
            .border(1.dp, Line, CardShape)
            .padding(16.dp),
    ) {
        content()
    }
}

@Composable
fun WarningBlock(text: String) {
    val look = LocalVibeLook.current
    // A light tint for text on dark looks; the palette danger on light ones.
    val textColor = if (look.light) look.danger else Color(0xFFFFE8E0)
    // The background matches DangerBg's 0.18 tint but reads the look directly, clipped to its own
    // 16dp corners.
    Text(
        text,
        color = textColor,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(look.danger.copy(alpha = 0.18f))
            .padding(12.dp),
    )
}
