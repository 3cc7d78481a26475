/*
 * Clamps, steps, parses and formats kHz frequencies; step and parseInput both go through clamp.
 */
package app.elteria.domain

/**
 * 拨号频率工具。频率夹在 [FMIN,FMAX]。
 * 纯函数，无 IO。
 */
object Dial {
    /** 可调频率下限（kHz）。 */
    const val FMIN_KHZ = 15.0

    /** 可调频率上限（kHz）。 */
    const val FMAX_KHZ = 30000.0

    /** 默认频率（kHz）。 */
    const val DEFAULT_FREQ_KHZ = 9880.0

    /** 夹到 [FMIN,FMAX]；NaN 回下限。 */
    fun clamp(freqKhz: Double): Double {
        // This check comes first because coerceIn would pass NaN through unchanged.
        if (freqKhz.isNaN()) return FMIN_KHZ
        return freqKhz.coerceIn(FMIN_KHZ, FMAX_KHZ)
    }

    /** 步进；返回 clamp 后频率。 */
    fun step(freqKhz: Double, deltaKhz: Double): Double = clamp(freqKhz + deltaKhz)

    /** 解析手输频率；非法（空/0/负/非有限数）回退 [fallbackKhz]；合法则 clamp。 */
    fun parseInput(text: String, fallbackKhz: Double): Double {
        val v = text.trim().replace(',', '.').toDoubleOrNull()
        // Zero and negative values return the fallback instead of being clamped up to FMIN_KHZ.
        if (v == null || !v.isFinite() || v <= 0) return fallbackKhz
        return clamp(v)
    }

    /**
     * kHz → 展示串：舍入到 2 位小数，整数不带小数点，尾零修剪。
     */
    fun format(freqKhz: Double): String {
        // Rounds half to even; for example, 9880.125 becomes 988012.5, then 988012, then 9880.12.
        val v = Math.rint(freqKhz * 100.0) / 100.0
        // 就近偶数舍入；用浮点容差判断是否为整数。
        return if (kotlin.math.abs(v - kotlin.math.round(v)) < 1e-9) {
            // A whole value prints through Long, so 9880.0 becomes "9880".
            kotlin.math.round(v).toLong().toString()
        } else {
            v.toString().trimEnd('0').trimEnd('.')
        }
    }
}
