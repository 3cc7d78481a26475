/*
 * Parses key=value text into a version summary and renders it compactly. For example, a season of
 * "B24 extra" gives the seasonCode B24.
 */
package app.elteria.domain

/**
 * 数据版本摘要。
 */
data class DataVersionSummary(
    val dataVersion: String,
    val season: String,
    val records: Int,
    val sha256: String,
    val schemaVersion: Int,
) {
    /** [season] 第一个空格前的部分（去首尾空白）。 */
    val seasonCode: String get() = season.substringBefore(' ').trim()

    /** 紧凑展示：`版本 · 季名 季 · 条数 条`；空季名与非正条数省略。 */
    val compact: String get() = listOfNotNull(
        dataVersion,
        seasonCode.takeIf { it.isNotEmpty() }?.plus(" 季"),
        records.takeIf { it > 0 }?.let { "$it 条" },
    ).joinToString(" · ")

    companion object {
        /**
         * 解析 `key=value` 行文本。未知键忽略；`dataVersion` 缺失或为空返回 null，
         * 其余缺失项取空串或 0。
         */
        fun parse(text: String): DataVersionSummary? {
            // Each lookup rescans the text and rebuilds the map, so parse walks the text once per
            // field. With duplicate keys, toMap keeps the last value.
            fun value(key: String): String? = text.lineSequence()
                .mapNotNull { line ->
                    val eq = line.indexOf('=').takeIf { it > 0 } ?: return@mapNotNull null
                    // Splits only at the first '=', so values may contain '='; for example, "
                    // records = 12 " becomes records to "12".
                    line.substring(0, eq).trim() to line.substring(eq + 1).trim()
                }
                .toMap()[key]
            // The elvis return inside the argument list exits parse with null before any object is
            // built when dataVersion is missing or empty after trimming.
            return DataVersionSummary(
                dataVersion = value("dataVersion")?.takeIf { it.isNotEmpty() } ?: return null,
                season = value("season").orEmpty(),
                records = value("records")?.toIntOrNull() ?: 0,
                sha256 = value("sha256").orEmpty(),
                schemaVersion = value("schemaVersion")?.toIntOrNull() ?: 0,
            )
        }
    }
}
