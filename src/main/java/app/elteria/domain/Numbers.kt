/*
 * Scales by ten, rounds, then splits into whole part and tenths with integer division and
 * remainder. For example, 121.47 becomes 1215 and then "121.5".
 */
package app.elteria.domain

import kotlin.math.abs
import kotlin.math.roundToLong

/** 保留一位小数的格式化（不做四舍五入到整，也不引入 Locale 依赖：用整型运算拼，
 *  避免 `%.1f` 受区域格式影响）。*/
fun formatOneDecimal(value: Double): String {
    val rounded = (value * 10).roundToLong()
    val sign = if (rounded < 0) "-" else ""
    val absVal = abs(rounded)
    return "$sign${absVal / 10}.${absVal % 10}"
}
