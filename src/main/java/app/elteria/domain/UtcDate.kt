package app.elteria.domain

import java.time.LocalDate

/** UTC 日历日（公历）。按 年 → 月 → 日 比较，供有效期与过期判断使用。 */
data class UtcDate(val year: Int, val month: Int, val day: Int) : Comparable<UtcDate> {

    override fun compareTo(other: UtcDate): Int =
        compareValuesBy(this, other, { it.year }, { it.month }, { it.day })

    companion object {
        /** 解析 `YYYY-MM-DD`；格式不符或日期不存在（如 2月30日）返回 null。 */
        fun parse(text: String): UtcDate? =
            runCatching { LocalDate.parse(text.trim()) }.getOrNull()?.let { of(it) }

        /** 自 1970-01-01 起的第 [epochDay] 天。 */
        internal fun ofEpochDay(epochDay: Long): UtcDate = of(LocalDate.ofEpochDay(epochDay))

        private fun of(d: LocalDate) = UtcDate(d.year, d.monthValue, d.dayOfMonth)
    }
}
