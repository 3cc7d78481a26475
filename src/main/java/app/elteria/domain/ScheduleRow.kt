package app.elteria.domain

/**
 * 周排期表的一行（UTC）。未排期的一行没有时刻。
 *
 * @property todayIsoWeekday 生成此表时"今天"的 ISO 星期。
 * @property continuation 前一天的跨零点窗口延续到本日零点之后的部分。
 */
data class ScheduleRow(
    val isoWeekday: Int,
    val startMin: Int?,
    val endMin: Int?,
    val status: ScheduleRowStatus,
    val todayIsoWeekday: Int,
    val continuation: Boolean = false,
) {
    fun isToday(): Boolean = isoWeekday == todayIsoWeekday

    fun isContinuation(): Boolean = continuation
}
