/*
 * Decides whether a station is on air at a UTC moment from its validity dates, weekday digit
 * string and start/end minutes of day. It also flags malformed records and reports the minute of
 * the next status change. statusOf checks validity first, then missing data, then the weekday and
 * the time window. nextChangeMinuteOf reuses statusOf. weekdayMatches assigns the after-midnight
 * part of an overnight window to the previous day.
 */
package app.elteria.domain

import app.elteria.model.Station

/** 排期引擎：星期 + 时段 + 有效期匹配。时刻按 UTC 计。 */
object OnAirEngine {

    /** [moment] 时刻该台站的在线状态。 */
    fun statusOf(record: Station, moment: UtcMoment): AirStatus {
        if (!withinValidity(record, moment.date)) return AirStatus.OFF_AIR
        return when {
            // An empty days string returns UNKNOWN_SCHEDULE before the times are looked at, even
            // when times are set.
            record.days.isEmpty() -> AirStatus.UNKNOWN_SCHEDULE
            record.startMin == null || record.endMin == null -> AirStatus.UNKNOWN_TIME
            else -> {
                val start = record.startMin
                val end = record.endMin
                if (!weekdayMatches(record.days, moment, start, end)) {
                    AirStatus.OFF_AIR
                } else if (start <= end) {
                    // The end minute is exclusive: a 360..720 window is on at 360 and off at 720.
                    // Equal start and end land here and are never on air.
                    if (moment.minutesOfDay in start until end) AirStatus.ON_AIR else AirStatus.OFF_AIR
                } else {
                    // 跨零点区间：分段
                    val m = moment.minutesOfDay
                    // For start 1320 and end 120, the station is on at 1400 and at 60, and off at
                    // 600.
                    if (m >= start || m < end) AirStatus.ON_AIR else AirStatus.OFF_AIR
                }
            }
        }
    }

    /** 跨零点窗口的"起算日星期"：>= start 段计当天，< end 段计前一天。 */
    private fun weekdayMatches(days: String, moment: UtcMoment, start: Int, end: Int): Boolean {
        val wd = moment.isoWeekday
        if (start <= end) return days.contains(digitOf(wd))
        val m = moment.minutesOfDay
        // For a 1320..120 window with days "5", 01:00 on ISO day 6 matches because the previous
        // weekday is 5.
        return if (m >= start) days.contains(digitOf(wd))
        else m < end && days.contains(digitOf(wd.previousIsoWeekday()))
    }

    /**
     * [moment] 时本台站在线状态下一次翻转的当日时刻（分钟）。
     *
     * 当前 ON_AIR → 时段结束；当前 OFF_AIR → 开播时刻；时段缺失或状态未知 → null。
     */
    fun nextChangeMinuteOf(record: Station, moment: UtcMoment): Int? {
        val start = record.startMin ?: return null
        val end = record.endMin ?: return null
        return when (statusOf(record, moment)) {
            // Only a minute of day is returned; which day it falls on is left to the caller.
            AirStatus.ON_AIR -> end      // 当前在线 → 下一翻转为时段结束
            AirStatus.OFF_AIR -> start   // 当前离线 → 下一翻转为开播
            else -> null                 // UNKNOWN_* 本无翻转
        }
    }

    /**
     * 单条数据异常筛查。
     * 优先级：零长窗口 > 有效期不可解析。
     */
    fun dataAnomalyOf(record: Station): DataAnomaly? {
        val start = record.startMin
        val end = record.endMin
        if (start != null && end != null && start == end) return DataAnomaly.ZERO_LENGTH_WINDOW
        // Empty strings mean no limit and are not flagged; only non-empty text that UtcDate.parse
        // rejects is.
        val unparseable = listOf(record.validFrom, record.validTo).any {
            it.isNotEmpty() && UtcDate.parse(it) == null
        }
        return if (unparseable) DataAnomaly.UNPARSEABLE_VALIDITY else null
    }

    /** 有效期：空串=不限；无法解析按"不限"处理。 */
    private fun withinValidity(record: Station, date: UtcDate): Boolean {
        // An unparseable date becomes null and so sets no bound. Both bounds are inclusive, since
        // only dates strictly outside are rejected.
        val from = record.validFrom.takeIf { it.isNotEmpty() }?.let { UtcDate.parse(it) }
        if (from != null && date < from) return false
        val to = record.validTo.takeIf { it.isNotEmpty() }?.let { UtcDate.parse(it) }
        if (to != null && date > to) return false
        return true
    }

    /** ISO 星期（1..7）对应的数字字符。 */
    private fun digitOf(isoWeekday: Int): Char = '0' + isoWeekday

    /** 前一天的 ISO 星期（周一的前一天为周日=7）。 */
    private fun Int.previousIsoWeekday(): Int = if (this <= 1) 7 else this - 1
}
