/*
 * Turns knob drag gestures into frequency changes. ringAt picks the ring from the touch's distance
 * to the center, and angleDegrees plus angleDeltaDegrees give each frame's rotation.
 * frequencyDelta then scales that rotation by the ring's kHz per degree. The caller keeps the
 * previous angle between frames and uses displayKhz to round the accumulated frequency.
 */
package app.elteria.domain

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.roundToInt

/** 调谐盘手势的纯数学：角度增量→频率增量（kHz）、触点分环、展示取整。 */
object KnobMath {

    /** 头环（粗调环）每度的频率增量（kHz）。 */
    const val COARSE_KHZ_PER_DEGREE = 5.0

    /** 尾环（细调环）每度的频率增量（kHz）。 */
    const val FINE_KHZ_PER_DEGREE = 0.1

    /** 头环/尾环分界（相对半径比 <= 此值=尾环=精调，> 此值=头环=粗调）。 */
    const val INNER_RADIUS_RATIO = 0.75f / 1.4f

    /** 环带命中外界（相对半径比 <= 此值才算命中，其外不接管手势）。 */
    const val OUTER_HIT_RATIO = 1.0f

    enum class Ring { COARSE, FINE }

    /** 触点在头环还是尾环（环带外返回 null = 不接管）。中径<=内环 → 尾环；内环<中径<=外环 → 头环。 */
    fun ringAt(offsetFromCenter: Offset2, outerRadiusPx: Float): Ring? {
        // Squared distances are compared, so no square root is needed, and a touch exactly on a
        // boundary counts as the inner side. With an outer radius of 140 px, the split is 75 px:
        // 60 px is FINE, 80 px is COARSE and 150 px returns null.
        val mag2 = offsetFromCenter.x * offsetFromCenter.x + offsetFromCenter.y * offsetFromCenter.y
        val outer2 = (OUTER_HIT_RATIO * outerRadiusPx) * (OUTER_HIT_RATIO * outerRadiusPx)
        if (mag2 > outer2) return null
        val inner2 = (INNER_RADIUS_RATIO * outerRadiusPx) * (INNER_RADIUS_RATIO * outerRadiusPx)
        return if (mag2 <= inner2) Ring.FINE else Ring.COARSE
    }

    /** 触点相对圆心的角度（度，右=0° 顺时针为正，与 atan2(y,x) 同向——屏幕 y 向下即顺时针）。 */
    fun angleDegrees(offsetFromCenter: Offset2): Float =
        (atan2(offsetFromCenter.y, offsetFromCenter.x).toDouble() * 180 / PI).toFloat()

    /** 角度增量 → 频率增量（kHz）。环决定每度 kHz
     *  （头环 [COARSE_KHZ_PER_DEGREE]、尾环 [FINE_KHZ_PER_DEGREE]）。 */
    fun frequencyDelta(deltaDegrees: Float, ring: Ring): Double = when (ring) {
        Ring.COARSE -> deltaDegrees * COARSE_KHZ_PER_DEGREE
        Ring.FINE -> deltaDegrees * FINE_KHZ_PER_DEGREE
    }

    /** 展示频率取整。 */
    fun displayKhz(freqKhz: Double): Int = freqKhz.roundToInt()

    /** 两帧角度的最短弧增量（归一到 [-180,180]，吸收 ±180° wrap：穿过 ±180° 时不跳变）。 */
    fun angleDeltaDegrees(previous: Float, current: Float): Float {
        // With previous 170 and current -170, the raw -340 becomes +20, so crossing ±180 gives a
        // small step instead of a jump.
        var d = current - previous
        if (d > 180f) d -= 360f
        if (d < -180f) d += 360f
        return d
    }
}
