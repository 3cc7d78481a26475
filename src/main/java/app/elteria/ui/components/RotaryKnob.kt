package app.elteria.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.elteria.domain.KnobMath
import app.elteria.domain.Offset2
import app.elteria.ui.theme.Ink

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

private const val TEETH_INNER = 60  // inner ring/cup knurl teeth
private const val TEETH_OUTER = 96  // outer ring knurl teeth

// Default footprint.
private val DEFAULT_DIAMETER = 224.dp

// Headroom above the dial for the fixed pointer at noon. The whole knob is sized
// (diameter, diameter + space) and the dial top sits at y = space, so the dial stays a circle
// of `diameter` while the pointer fits entirely within view instead of getting clipped off the top.
internal val MARKER_SPACE = 14.dp

// ---------------------------------------------------------------------------
// Palette
// ---------------------------------------------------------------------------
private val BodyTop = Color(0xFF2A2E38)       // outer dial gradient, lighter toward the top
private val BodyBottom = Color(0xFF22252E)
private val KnurlOuter = Color(0xFF525866)    // coarse outer knurl band
private val KnurlBed = Color(0xFF262A33)
private val CupTop = Color(0xFF333742)        // inner cup gradient
private val CupBottom = Color(0xFF242830)
private val CupRim = Color(0xFF2E333D)
private val KnurlInner = Color(0xFF464B57)    // fine inner knurl colour; rotates with inner ring
private val IndicatorInner = Color(0xFFEEF1F6) // high-contrast inner indicator for dark grey ring
private val StepDark = Color(0xFF101218)      // step-ring / hairline strokes
private val AxisHole = Color(0xFF0E1015)

/**
 * Tuner control with two concentric rotary rings:
 *  - outer dial + outer 96-tooth knurl + amber indicator -> emits Coarse adjusts
 *  - inner cup + inner 60-tooth knurl + smaller neutral indicator -> emits Fine adjusts
 *
 * Each ring rotates with its own accumulated drag, and [onRotate] receives the signed delta
 * in degrees together with the ring that was turned. A fixed amber reference pointer sits at noon.
 */
@Composable
fun RotaryKnob(
    onRotate: (deltaDegrees: Float, ring: KnobMath.Ring) -> Unit,
    onGestureStart: () -> Unit,
    onGestureEnd: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    diameter: Dp = DEFAULT_DIAMETER,
) {
    // Angles accumulate without wrapping; rotate() accepts any number of degrees.
    var outerAngle by remember { mutableFloatStateOf(0f) }
    var innerAngle by remember { mutableFloatStateOf(0f) }

    Box(
        modifier = modifier
            .size(diameter, MARKER_SPACE + diameter) // allocated height leaves room for overhanging marks
            .semantics { this.contentDescription = contentDescription }
            .pointerInput(Unit) {
                // Height is diameter + MARKER_SPACE, so this equals MARKER_SPACE + diameter / 2,
                // the same dial centre the Canvas uses. At 224dp that is (238 + 14) / 2 = 126dp =
                // 14 + 112.
                val center = Offset(size.width / 2f, (size.height + MARKER_SPACE.toPx()) / 2f)
                // Dial radius, excluding the marker headroom
                val outerRadiusPx = min(size.width.toFloat(), size.height.toFloat() - MARKER_SPACE.toPx()) / 2f
                // Keyed by pointer id so several fingers can each turn a ring at once, each
                // keeping its own last angle.
                val active = mutableMapOf<PointerId, Tracked>()
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        var adjusted = false
                        event.changes.forEach { change ->
                            val tracked = active[change.id]
                            if (change.pressed && tracked == null) {
                                val local = change.position - center
                                val ring = KnobMath.ringAt(Offset2(local.x, local.y), outerRadiusPx)
                                // Presses outside both rings are not claimed; they keep routing.
                                if (ring != null) {
                                    active[change.id] = Tracked(
                                        ring = ring,
                                        lastAngle = KnobMath.angleDegrees(Offset2(local.x, local.y)),
                                    )
                                    // Only the first claimed contact starts the gesture; later
                                    // fingers join the same combined gesture.
                                    if (active.size == 1) onGestureStart()
                                    change.consume()
                                    adjusted = true
                                }
                            } else if (tracked != null) {
                                val local = change.position - center
                                val angle = KnobMath.angleDegrees(Offset2(local.x, local.y))
                                val delta = KnobMath.angleDeltaDegrees(tracked.lastAngle, angle)
                                // Stored even when delta is zero, so the next delta is measured
                                // from the latest position.
                                tracked.lastAngle = angle
                                if (delta != 0f) {
                                    if (tracked.ring == KnobMath.Ring.COARSE) outerAngle += delta else innerAngle += delta
                                    onRotate(delta, tracked.ring)
                                    adjusted = true
                                }
                                // Consumed even without rotation, so a claimed contact never
                                // reaches other handlers.
                                change.consume()
                                // Removed only after its final movement has been applied, so
                                // travel reported with the release still counts. A release also
                                // counts as processed, so a still tap ends its gesture too.
                                if (!change.pressed) {
                                    active.remove(change.id)
                                    adjusted = true
                                }
                            }
                        }
                        // End the combined gesture when a processed event leaves no claimed
                        // knob contacts, except on a Press event.
                        if (adjusted && active.isEmpty() && event.type != PointerEventType.Press) onGestureEnd()
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(modifier = Modifier.matchParentSize()) {
            // Dial is a circle in a taller canvas; it is shifted MARKER_SPACE down so the fixed
            // reference pointer has room to overhang the top without being clipped. All
            // ring/indicator coordinates are derived from the dial circle.
            val markerPx = MARKER_SPACE.toPx()
            val outerRadius = min(size.width, size.height - markerPx) / 2f
            // Dial top sits exactly at y = MARKER_SPACE, leaving the headroom above it for the
            // pointer.
            val c = Offset(size.width / 2f, markerPx + outerRadius)
            // One unit is 1/112 of the dial radius, a 224-unit-wide design grid. At the default
            // 224dp diameter, one unit is 1dp.
            val unit = outerRadius / 112f
            // Cup radius is 60 grid units. At 224dp that is 60dp against a 112dp dial radius.
            val innerRadius = outerRadius * (60f / 112f)

            drawOuterBody(c, outerRadius, unit)

            // Outer knurl and amber indicator rotate with the coarse ring.
            rotate(outerAngle, c) {
                // Ticks span 0.81r to r, over the KnurlBed band centred at 0.91r and 18 units wide
                // (about 93 to 111 units).
                drawKnurl(c, outerRadius * 0.81f, outerRadius, TEETH_OUTER, KnurlOuter, 2.2f * unit)
                drawIndicator(c, outerRadius * 0.32f, outerRadius * 0.75f, Ink.amber, 2.5f * unit)
            }
            // Painted over the outer rotating layer, so the amber indicator (0.32r to 0.75r) shows
            // only between the cup edge (about 0.536r) and 0.75r.
            drawInnerBody(c, innerRadius, unit)
            // Inner knurl and neutral indicator rotate with the fine ring.
            rotate(innerAngle, c) {
                // Ticks fill the outer 9 of the cup's 60 units, matching the 51-unit start.
                drawKnurl(c, innerRadius * (51f / 60f), innerRadius, TEETH_INNER, KnurlInner, 2f * unit)
                drawIndicator(c, innerRadius * (9f / 60f), innerRadius * 0.67f, IndicatorInner, 2f * unit)
            }

            // Static center axis and fixed amber reference marker.
            drawCircle(color = AxisHole, radius = 4.5f * unit, center = c)
            // Drawn last so nothing rotating covers it.
            drawReferenceMarker(c, outerRadius, unit)
        }
    }
}

private fun DrawScope.drawOuterBody(c: Offset, r: Float, unit: Float) {
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(BodyTop, BodyBottom),
            center = Offset(c.x, c.y - r * 0.36f),
            radius = r * 1.5f,
        ),
        radius = r,
        center = c,
    )
    drawCircle(color = StepDark, radius = r * 0.82f, center = c, style = Stroke(width = 1.8f * unit))
    drawCircle(color = KnurlBed, radius = r * 0.91f, center = c, style = Stroke(width = 18f * unit))
}

private fun DrawScope.drawInnerBody(c: Offset, r: Float, unit: Float) {
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(CupTop, CupBottom),
            center = Offset(c.x, c.y - r * 0.32f),
            radius = r * 1.45f,
        ),
        radius = r,
        center = c,
    )
    drawCircle(color = StepDark, radius = r * 0.84f, center = c, style = Stroke(width = 2f * unit))
    drawCircle(color = CupRim, radius = r * 0.94f, center = c, style = Stroke(width = 7f * unit))
}

/** Tick-mark knurl ring: radial ticks from [rFrom] to [rTo], one per tooth. */
private fun DrawScope.drawKnurl(
    c: Offset,
    rFrom: Float,
    rTo: Float,
    teeth: Int,
    color: Color,
    weight: Float,
) {
    // 3.75° per tooth for 96 teeth, 6° for 60.
    val step = 360f / teeth
    for (i in 0 until teeth) {
        // Canvas angle 0 points to 3 o'clock and y grows downward, so the -90° offset puts tooth 0
        // at noon, in line with the indicator.
        val a = (i * step - 90f) * PI.toFloat() / 180f
        val cos = cos(a.toDouble()).toFloat()
        val sin = sin(a.toDouble()).toFloat()
        drawLine(
            color,
            Offset(c.x + cos * rFrom, c.y + sin * rFrom),
            Offset(c.x + cos * rTo, c.y + sin * rTo),
            strokeWidth = weight,
            cap = StrokeCap.Butt,
        )
    }
}

/** Indicator stripe at top (north), drawn rotated with its ring. */
private fun DrawScope.drawIndicator(c: Offset, rFrom: Float, rTo: Float, color: Color, weight: Float) {
    // Points straight up from the centre, so the stripe is at noon when its ring angle is 0.
    drawLine(
        color,
        Offset(c.x, c.y - rFrom),
        Offset(c.x, c.y - rTo),
        strokeWidth = weight,
        cap = StrokeCap.Round,
    )
}

/** Fixed reference pointer at noon: a small filled triangle hanging just above the outer top knurl edge. */
private fun DrawScope.drawReferenceMarker(c: Offset, outerRadius: Float, unit: Float) {
    val half = 6f * unit
    // Tip sits 1 unit above the dial edge and the triangle is 9 units tall. At the default size
    // that is 9dp inside the 14dp headroom.
    val tip = c.y - outerRadius - 1f * unit
    val top = tip - 8f * unit
    val path = Path().apply {
        moveTo(c.x - half, top)
        lineTo(c.x + half, top)
        lineTo(c.x, tip)
        close()
    }
    drawPath(path, Ink.amber)
}
