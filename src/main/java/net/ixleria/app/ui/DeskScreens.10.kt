package net.ixleria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color

// small round colour marker
@Composable
fun ColorDot(color: Color) {
    // Clip precedes background so the fill stays circular; the single space gives it size.
    Text(
        " ",
        modifier = Modifier.clip(CircleShape).background(color),
    )
}
