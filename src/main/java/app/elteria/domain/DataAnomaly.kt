package app.elteria.domain

/**
 * 数据解析异常类型。
 */
enum class DataAnomaly {
    /** 有效时段窗口长度为零。 */
    ZERO_LENGTH_WINDOW,

    /** 有效期无法解析。 */
    UNPARSEABLE_VALIDITY,
}
