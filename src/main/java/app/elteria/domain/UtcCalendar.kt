package app.elteria.domain

/** UTC 时钟的小工具。 */
object UtcCalendar {
    /** 从 [epochSeconds] 到下一个整分钟的毫秒数；恰在整分钟时为一整分钟（60 000）。 */
    fun millisToNextMinute(epochSeconds: Long): Long = (60L - epochSeconds.mod(60L)) * 1000L

    /** 当日分钟 → "HH:MM"；1440 记作 "24:00"。 */
    fun formatHhMm(minutesOfDay: Int): String =
        "${(minutesOfDay / 60).toString().padStart(2, '0')}:${(minutesOfDay % 60).toString().padStart(2, '0')}"
}
