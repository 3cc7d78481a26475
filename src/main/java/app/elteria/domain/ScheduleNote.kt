/*
 * Classifies a raw schedule string into one of six note variants and keeps the text after a
 * recognised prefix unchanged. parse first checks exact matches for the empty string and
 * "irregular", then tests the four prefixes. Any other text is kept whole as a NonScheduleCode.
 */
package app.elteria.domain

/** schedule 原文的结构化派生（行首前缀协议）。 */
sealed interface ScheduleNote {
    /** code: → 状态码（原值）。 */
    data class NonScheduleCode(val code: String) : ScheduleNote

    /** date_code: → 日期型状态码（原值）。 */
    data class DateCode(val code: String) : ScheduleNote

    /** month_rule: → 逐月规则（原值）。 */
    data class MonthRule(val code: String) : ScheduleNote

    /** month_window: → 月份窗口（原值）。 */
    data class MonthWindow(val spec: String) : ScheduleNote

    /** irregular → 不规律。 */
    data object Irregular : ScheduleNote

    /** 空串 → 留空。 */
    data object Missing : ScheduleNote

    companion object {
        private const val CODE = "code:"
        private const val DATE_CODE = "date_code:"
        private const val MONTH_RULE = "month_rule:"
        private const val MONTH_WINDOW = "month_window:"

        /**
         * 解析 schedule 原文（按行首前缀区分）。
         * 任何未知前缀一律作 NonScheduleCode 透传原值。
         */
        fun parse(raw: String): ScheduleNote = when {
            // Matching is case-sensitive and does not trim, so " irregular" or "Irregular" becomes
            // NonScheduleCode with the raw text.
            raw.isEmpty() -> Missing
            raw == "irregular" -> Irregular
            raw.startsWith(MONTH_RULE) -> MonthRule(raw.removePrefix(MONTH_RULE))
            raw.startsWith(MONTH_WINDOW) -> MonthWindow(raw.removePrefix(MONTH_WINDOW))
            raw.startsWith(DATE_CODE) -> DateCode(raw.removePrefix(DATE_CODE))
            // A bare "code:" gives NonScheduleCode with an empty code. "date_code:" does not start
            // with "code:", so the order of these two checks does not change results.
            raw.startsWith(CODE) -> NonScheduleCode(raw.removePrefix(CODE))
            else -> NonScheduleCode(raw)
        }
    }
}
