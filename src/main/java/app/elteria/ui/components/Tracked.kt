package app.elteria.ui.components

import app.elteria.domain.KnobMath

/** Gesture state for a touch: the ring it drives and the last angle seen. */
internal class Tracked(val ring: KnobMath.Ring, var lastAngle: Float)
