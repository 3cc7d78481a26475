package app.elteria.domain

import app.elteria.model.Station

/**
 * 把一条记录展开成周排期表，规则同 [OnAirEngine]：UTC；days 为 ISO 星期数字；
 * 跨零点窗口属于它开始的那天，零点之后的部分作为次日的"延续"行列出。
 */
object WeeklyScheduleBuilder {

    fun build(station: Station, moment: UtcMoment): WeeklySchedule {
        // Same order as OnAirEngine.statusOf: no days first, then missing times.
        if (station.days.isEmpty()) return WeeklySchedule.NoFixedSchedule(ScheduleNote.parse(station.daysNote))
        val start = station.startMin ?: return WeeklySchedule.TimeUnknown
        val end = station.endMin ?: return WeeklySchedule.TimeUnknown
        val overnight = start > end
        val today = moment.isoWeekday
        val now = moment.minutesOfDay
        // Validity and the weekday are settled by OnAirEngine; the rows only place "now" in the
        // part of the window that today shows.
        val onAir = OnAirEngine.statusOf(station, moment) == AirStatus.ON_AIR
        fun status(live: Boolean) = if (live) ScheduleRowStatus.NOW_ON_AIR else ScheduleRowStatus.BY_TABLE

        val rows = ArrayList<ScheduleRow>(9)
        for (wd in 1..7) {
            val live = onAir && wd == today
            val carried = overnight && station.days.contains('0' + (if (wd == 1) 7 else wd - 1))
            // After midnight the previous day's overnight window continues from 00:00 to its end.
            if (carried) rows += ScheduleRow(wd, 0, end, status(live && now < end), today, continuation = true)
            if (station.days.contains('0' + wd)) {
                rows += ScheduleRow(wd, start, end, status(live && now >= start), today)
            } else if (!carried) {
                rows += ScheduleRow(wd, null, null, ScheduleRowStatus.NOT_SCHEDULED, today)
            }
        }
        return WeeklySchedule.Rows(rows)
    }
}
