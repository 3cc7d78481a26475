package app.elteria.domain

/** 周排期表中一行的状态。 */
enum class ScheduleRowStatus {
    /** 此刻正在这一行的时段里播出。 */
    NOW_ON_AIR,

    /** 按时刻表在这一天播出（此刻不在这一段）。 */
    BY_TABLE,

    /** 这一天不播。 */
    NOT_SCHEDULED,
}
