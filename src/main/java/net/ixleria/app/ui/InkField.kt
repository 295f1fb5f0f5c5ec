/*
 * Renders an outlined input box whose label, text, placeholder, outline and cursor are coloured
 * from the current LocalVibeLook, and passes the actual text entry to QuietText. Focus reported by
 * the inner field is kept in local state, so the outline can be recomputed when focus changes. The
 * invalid flag swaps the accent before the outline and cursor are derived. An optional trailing
 * eye only reflects revealed and calls back, so the caller owns both revealed and hidden.
 */
package net.ixleria.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.ixleria.app.R

/**
 * A labelled text field on a rounded, outlined fill. Fill, ink, hint, edge
 * and cursor colours are all derived through [InkColors].
 */
@Composable
fun InkField(
    value: String,
    onValue: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    hidden: Boolean = false,
    // Per-field reveal eye. `null` hides it; otherwise the field grows a tap
    // target on its trailing edge.
    onToggleReveal: (() -> Unit)? = null,
    revealed: Boolean = false,
    ime: ImeAction = ImeAction.Next,
    onDone: () -> Unit = {},
    /** Paint the edge and cursor in the danger colour. */
    invalid: Boolean = false
) {
    val look = LocalVibeLook.current
    // Derived from the look's background and surface colours.
    val fill = InkColors.fill(bg = look.bg, surface = look.surface)
    // Ink and hint are computed against the derived fill rather than the raw background, with
    // look.text and look.muted passed as the preferred choices.
    val ink = InkColors.ink(fill = fill, preferred = look.text)
    val hint = InkColors.hint(fill = fill, preferred = look.muted)

    // Starts false and is changed only by the inner field's onFocusChanged callback; remember
    // keeps it across recompositions.
    var focused by remember { mutableStateOf(false) }
    // When invalid is true, the edge and caret below are both computed from the danger colour,
    // whatever the focus state.
    val accent = if (invalid) look.danger else look.accent
    val edge = InkColors.outline(accent = accent, fill = fill, focused = focused)
    val caret = InkColors.cursor(fill = fill, accent = accent, ink = ink)

    // Background and border share the 16.dp rounded shape, so the fill stays inside the 2.dp
    // outline. Padding comes last, so it insets only the content.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(fill, RoundedCornerShape(16.dp))
            .border(2.dp, edge, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Text(
            label,
            color = hint,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
        Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // weight(1f) gives the text all the row width left after the 8.dp gap and the 36.dp
            // eye, when the eye is shown.
            QuietText(
                value = value,
                onValue = onValue,
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { focused = it.isFocused }
                    .padding(top = 4.dp, bottom = 2.dp),
                textStyle = TextStyle(color = ink, fontSize = 18.sp),
                hidden = hidden,
                ime = ime,
                onDone = onDone,
                placeholder = placeholder,
                placeholderColor = hint,
                cursor = caret
            )
            // The eye appears only when a callback is supplied. revealed only picks the icon and
            // description here and does not change hidden.
            if (onToggleReveal != null) {
                // clickable comes before padding, so the whole 36.dp square is tappable while the
                // icon draws 24.dp inside the 6.dp inset.
                Image(
                    painterResource(if (revealed) R.drawable.ic_gate_eye_off else R.drawable.ic_gate_eye),
                    contentDescription = if (revealed) "Hide" else "Show",
                    modifier = Modifier
                        .size(36.dp)
                        .clickable(onClick = onToggleReveal)
                        .padding(6.dp),
                    colorFilter = ColorFilter.tint(ink)
                )
            }
        }
    }
}
