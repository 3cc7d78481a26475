package app.elteria.data.settings

import kotlin.math.abs

/**
 * 应用设置。
 *
 * @property languageTag 应用内语言 BCP-47 标签，如 `"zh-Hans"`；`null` = 跟随系统。
 * @property defaultToleranceKhz 默认 ±容差（kHz，档位见 [TOLERANCE_OPTIONS]）。默认 10。
 * @property distanceUnit 距离显示单位。
 * @property useAutoLocation 自动定位总开关。默认开。
 */
data class AppSettings(
    val languageTag: String? = null,
    val defaultToleranceKhz: Int = 10,
    val distanceUnit: DistanceUnit = DistanceUnit.KM,
    val useAutoLocation: Boolean = true,
) {
    /**
     * In sanitize a tie keeps the smaller option, because minByOrNull returns the first minimum.
     * For example, 15 maps to 10, not 20.
     */
    companion object {
        /** 容差档位（kHz）。 */
        val TOLERANCE_OPTIONS = listOf(5, 10, 20, 50)

        /** 夹到最近档位；无档位时回默认 10。 */
        fun sanitize(toleranceKhz: Int): Int =
            TOLERANCE_OPTIONS.minByOrNull { abs(it - toleranceKhz) } ?: 10
    }
}
