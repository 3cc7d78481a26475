package app.elteria.domain

/** 一个 UTC 时刻（epoch 秒），派生出当日日期、当日分钟与 ISO 星期。 */
data class UtcMoment(val epochSeconds: Long) {
    private val epochDay: Long = epochSeconds.floorDiv(SECONDS_PER_DAY)

    /** 当日的 UTC 日期。 */
    val date: UtcDate = UtcDate.ofEpochDay(epochDay)

    /** 当日零点起的分钟（0..1439）。 */
    val minutesOfDay: Int = (epochSeconds.mod(SECONDS_PER_DAY) / 60).toInt()

    /** ISO 星期：周一 = 1 … 周日 = 7（1970-01-01 是周四）。 */
    val isoWeekday: Int = ((epochDay + 3).mod(7L) + 1).toInt()

    /** "HH:MM"（UTC）。 */
    val hhMm: String get() = UtcCalendar.formatHhMm(minutesOfDay)

    private companion object {
        const val SECONDS_PER_DAY = 86_400L
    }
}
