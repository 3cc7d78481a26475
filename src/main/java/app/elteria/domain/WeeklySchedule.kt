package app.elteria.domain

/** 一条台站记录的周排期（UTC）。 */
sealed interface WeeklySchedule {
    /** 周一到周日逐行列出。 */
    data class Rows(val rows: List<ScheduleRow>) : WeeklySchedule

    /** 有播出日却缺时刻，列不出表。 */
    data object TimeUnknown : WeeklySchedule

    /** 无固定星期排期；[note] 为该记录的 schedule 原文解析。 */
    data class NoFixedSchedule(val note: ScheduleNote) : WeeklySchedule
}
