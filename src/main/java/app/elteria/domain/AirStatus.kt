/*
 * Four-valued air status: only ON_AIR counts as on air, and two values mean the state cannot be
 * determined.
 */
package app.elteria.domain

/**
 * 当前时刻该频率是否在播。四值而非 bool——把「没在播」与「无法判定」分开。
 */
enum class AirStatus {
    ON_AIR,
    OFF_AIR,
    UNKNOWN_SCHEDULE,
    UNKNOWN_TIME,
    ;

    val isOnAir: Boolean get() = this == ON_AIR

    /** 是否无法判定（[UNKNOWN_SCHEDULE] 或 [UNKNOWN_TIME]）。 */
    val isUndeterminable: Boolean get() = this == UNKNOWN_SCHEDULE || this == UNKNOWN_TIME
}
