/*
 * Draws a one-line pill label that changes background, border and text colour with selected and
 * calls onClick on a tap. It does not hold any selection of its own, so the caller decides which
 * chip in a row is selected.
 */
package app.elteria.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.elteria.ui.theme.Dimens
import app.elteria.ui.theme.Ink

/** Pill chip of a choice row (bands, tolerances, units); amber when [selected]. */
@Composable
fun TuneChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The same shape is used for clip and border so the tinted fill and the outline line up.
    val shape = RoundedCornerShape(Dimens.chipRadius)
    // Marking the node selected in semantics lets accessibility services and isSelected() matchers
    // in tests tell the current choice apart. maxLines = 1 with softWrap = false keeps a chip from
    // wrapping.
    Text(
        label,
        modifier = Modifier
            .clip(shape)
            .background(if (selected) Ink.amberSoft else Ink.bg)
            .border(1.dp, if (selected) Ink.amberDim else Ink.line, shape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { this.selected = selected }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (selected) Ink.amber else Ink.muted,
        fontSize = 12.sp,
        maxLines = 1,
        softWrap = false,
    )
}
