package app.elteria.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import app.elteria.ui.theme.Ink

/** Small spaced caption above a list section or panel. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, color = Ink.dim, fontSize = 11.5.sp, letterSpacing = 1.5.sp)
}
