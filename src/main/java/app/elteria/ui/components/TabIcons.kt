/*
 * Draws the bottom tab bar glyphs and a back arrow on a Canvas, with no image resources. Each
 * glyph is written in a 24-unit coordinate box. At draw time every coordinate and stroke width is
 * multiplied by a scale factor, so the shapes fill whatever pixel size the canvas gets. Both
 * composables read the private constants at the end of the file, so changing them resizes both.
 */
package app.elteria.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Four glyphs for the bottom tab bar, each boxed in 24 logical units and
 * stroked at 1.8.
 */
@Composable
fun TabIconGlyph(icon: TabIcon, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(ICON_SIZE)) {
        // Pixels per view-box unit, taken from the shorter side so the whole 24-unit box fits even
        // on a non-square canvas; at 23dp and density 2 the canvas is 46px, giving s ≈ 1.917.
        val s = size.minDimension / VIEW_BOX
        // Shared stroke, 1.8 units wide (≈3.45px at the example scale); its round caps and joins
        // soften the pulse's corners and line ends.
        val stroke = Stroke(width = STROKE_WIDTH * s, cap = StrokeCap.Round, join = StrokeJoin.Round)

        when (icon) {
            TabIcon.IDENTIFY -> {
                // Pulse polyline: 4 12 H 7 L 9 6 L 13 18 L 15 12 H 20
                drawPath(
                    path = Path().apply {
                        moveTo(4f * s, 12f * s)
                        lineTo(7f * s, 12f * s)
                        lineTo(9f * s, 6f * s)
                        lineTo(13f * s, 18f * s)
                        lineTo(15f * s, 12f * s)
                        lineTo(20f * s, 12f * s)
                    },
                    color = color,
                    style = stroke,
                )
            }
            TabIcon.SEARCH -> {
                // Magnifier: c(11,11) r=7, handle line (20,20) -> (16.8,16.8)
                drawCircle(
                    color = color,
                    radius = 7f * s,
                    center = Offset(11f * s, 11f * s),
                    style = stroke,
                )
                // drawLine takes a width and cap rather than a Stroke style, so the shared
                // stroke's width is passed through explicitly.
                drawLine(
                    color = color,
                    start = Offset(20f * s, 20f * s),
                    end = Offset(16.8f * s, 16.8f * s),
                    strokeWidth = stroke.width,
                    cap = StrokeCap.Round,
                )
            }
            TabIcon.NEARBY -> {
                // Location pin: upper half-circle over a 14x14 box at (5,4), closed to the tip at (12,21),
                // with a ring of r=2.5 at (12,10)
                val pin = Path().apply {
                    // The arc runs from 180° through 360°, tracing the top half of the circle
                    // inside the box (centre (12,11), radius 7) from (5,11) to (19,11);
                    // forceMoveTo starts the path there.
                    arcTo(
                        rect = Rect(
                            offset = Offset(5f * s, 4f * s),
                            size = Size(14f * s, 14f * s),
                        ),
                        startAngleDegrees = 180f,
                        sweepAngleDegrees = 180f,
                        forceMoveTo = true,
                    )
                    lineTo(12f * s, 21f * s)
                    // Closing returns from the tip to the arc's start at (5,11), forming the pin's
                    // left side.
                    close()
                }
                drawPath(path = pin, color = color, style = stroke)
                drawCircle(color = color, radius = 2.5f * s, center = Offset(12f * s, 10f * s), style = stroke)
            }
            TabIcon.SETTINGS -> {
                // 3 horizontal lines with knobs: lines at y=7,12,17; knobs r=2.4 at x=9,15,7
                val lines = listOf(
                    7f to 9f,
                    12f to 15f,
                    17f to 7f,
                )
                // Each pair is (line y, knob x), so every line and its knob share one y.
                lines.forEach { (y, knobX) ->
                    drawLine(
                        color = color,
                        start = Offset(3f * s, y * s),
                        end = Offset(21f * s, y * s),
                        strokeWidth = stroke.width,
                        cap = StrokeCap.Round,
                    )
                    // Knobs are stroked, not filled, so each line stays visible through its knob.
                    drawCircle(
                        color = color,
                        radius = 2.4f * s,
                        center = Offset(knobX * s, y * s),
                        style = Stroke(width = stroke.width),
                    )
                }
            }
        }
    }
}

/** Back-arrow used in section headers. */
@Composable
fun BackArrowGlyph(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(ICON_SIZE)) {
        // Same scaling as the tab glyphs, but with a 2.0-unit stroke instead of 1.8.
        val s = size.minDimension / VIEW_BOX
        val path = Path().apply {
            moveTo(15f * s, 18f * s)
            lineTo(9f * s, 12f * s)
            lineTo(15f * s, 6f * s)
        }
        drawPath(
            path = path,
            color = color,
            style = Stroke(width = 2.0f * s, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

/**
 * Canvas edge length for every glyph; with VIEW_BOX at 24, one unit is just under 1dp.
 */
private val ICON_SIZE = 23.dp
private const val STROKE_WIDTH = 1.8f
private const val VIEW_BOX = 24f
