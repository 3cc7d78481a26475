/*
 * Defines a monospace readout text style and a fixed dark Material 3 colour scheme built from the
 * Ink tokens, then wraps content in MaterialTheme with that scheme. The scheme is a single
 * top-level value, so every ElteRiaTheme call shares it.
 */
package app.elteria.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val monoFamily: FontFamily = FontFamily.Monospace

/**
 * The large digital readout: monospace amber 52sp with a soft amber glow.
 */
val freqReadoutStyle = TextStyle(
    color = Ink.amber,
    fontSize = 52.sp,
    fontWeight = FontWeight.SemiBold,
    fontFamily = monoFamily,
    letterSpacing = 1.sp,
    shadow = Shadow(color = Ink.amber.copy(alpha = 0.45f), offset = Offset.Zero, blurRadius = 24f),
)

/**
 * Roles not listed here keep the darkColorScheme defaults; onPrimary and onSecondary use literal
 * colours rather than Ink tokens.
 */
private val ElteRiaColors: ColorScheme = darkColorScheme(
    primary = Ink.amber,
    onPrimary = Color(0xFF201A0E),
    secondary = Ink.live,
    onSecondary = Color(0xFF0C211A),
    background = Ink.bg,
    onBackground = Ink.text,
    surface = Ink.panel,
    onSurface = Ink.text,
    surfaceVariant = Ink.panel2,
    onSurfaceVariant = Ink.muted,
    error = Ink.danger,
    outline = Ink.line,
)

@Composable
fun ElteRiaTheme(content: @Composable () -> Unit) {
    // The system setting is read but not used; the dark scheme is always applied.
    isSystemInDarkTheme()
    // Only the colour scheme is overridden, so typography and shapes stay at MaterialTheme
    // defaults and freqReadoutStyle must be applied explicitly.
    MaterialTheme(
        colorScheme = ElteRiaColors,
        content = content,
    )
}
