/*
 * Shows a muted text block with a rounded panel background and a one-pixel-line border, and leaves
 * layout to the caller's modifier.
 */
package app.elteria.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.elteria.ui.theme.Dimens
import app.elteria.ui.theme.Ink

/** A quiet bordered note: hints, empty states, warnings and errors. */
@Composable
fun NoteBox(text: String, modifier: Modifier = Modifier) {
    // clip and border use one shape, so the fill and the outline share the same corners.
    val shape = RoundedCornerShape(Dimens.listRowRadius)
    // The padding is applied after the border, so the text sits inside the outline.
    Text(
        text,
        modifier = modifier
            .clip(shape)
            .background(Ink.panel)
            .border(1.dp, Ink.line, shape)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        color = Ink.muted,
        fontSize = 11.5.sp,
        lineHeight = 17.sp,
    )
}
