/*
 * Draws a small pill switch whose track colour, thumb colour and thumb side follow checked. A tap
 * reports the opposite of checked through onCheckedChange, and the thumb moves only when the
 * caller passes the new value back in.
 */
package app.elteria.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.elteria.ui.theme.Ink

/** Small switch; [label] is what screen readers (and tests) call it. */
@Composable
fun MiniToggle(checked: Boolean, onCheckedChange: (Boolean) -> Unit, label: String) {
    // Clipping comes before background and toggleable, so both the fill and the touch area are
    // round. indication = null turns off the press ripple. The 2dp padding comes last and insets
    // the thumb inside the track.
    Box(
        modifier = Modifier
            .size(width = 34.dp, height = 20.dp)
            .clip(CircleShape)
            .background(if (checked) Ink.amber else Ink.line)
            .toggleable(
                value = checked,
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            )
            .semantics { contentDescription = label }
            .padding(2.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The thumb is 16dp, which is the 20dp height minus 2dp of padding on each side.
        Box(Modifier.size(16.dp).clip(CircleShape).background(if (checked) Ink.bg else Ink.muted))
    }
}
