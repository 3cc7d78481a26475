/*
 * Turns canonical country, language and target-zone values into display text for the current UI
 * language, using lookup CSV text passed to from(). Each table maps a canonical value to a row of
 * column-name to text. The market table is keyed by market and value joined with a NUL character.
 * Country labels check the market override first and then the global table, and every lookup falls
 * back to the canonical value itself.
 */
package app.elteria.data

import app.elteria.ui.i18n.AppLanguage

/** 数据化查表 —— country/language/目标语言 字段的 canonical→展示文本 由查表 CSV 提供：
 * `lookup_*.csv` 的 `value` 列为 canonical key，其余各列为按语言列名取的展示文本。
 * `lookup_market_overrides.csv` 含 market、value 两列：按传入市场优先查该市场对该 value 的覆写，
 * 无覆写时回落全局查表。
 * 任何缺失（旧包无查表）/缺键/空文本均回落 canonical value，不崩溃。 */
class LookupTables(
    private val country: Map<String, Map<String, String>>,
    private val language: Map<String, Map<String, String>>,
    private val targetZone: Map<String, Map<String, String>>,
    private val marketOverrides: Map<String, Map<String, String>>,
) {
    /**
     * Overrides apply only to countries. An override whose text for this language is empty counts
     * as absent, so the global table is used instead.
     */
    fun countryLabel(value: String, language: AppLanguage, market: String): String =
        override(value, language, market) ?: label(country, value, language)

    fun languageLabel(value: String, language: AppLanguage): String = label(this.language, value, language)
    fun targetZoneLabel(value: String, language: AppLanguage): String = label(targetZone, value, language)

    /** 筛选对话框用：value → 当前 UI 语言下的展示文本，按展示文本排序。 */
    fun countryOptions(language: AppLanguage, market: String): List<Pair<String, String>> =
        country.keys.map { it to countryLabel(it, language, market) }.sortedBy { it.second }

    /**
     * sortedBy is stable, so values whose labels tie keep their CSV order. Language options take
     * no market, so overrides never affect them.
     */
    fun languageOptions(language: AppLanguage): List<Pair<String, String>> =
        this.language.keys.map { it to languageLabel(it, language) }.sortedBy { it.second }

    /**
     * The key must be built exactly as readMarketTable builds it: market, then NUL, then value.
     * For example, market X and value Y are looked up as X, NUL, Y.
     */
    private fun override(value: String, lang: AppLanguage, market: String): String? =
        marketOverrides["$market\u0000$value"]?.get(lang.column)?.takeIf { it.isNotEmpty() }

    private fun label(table: Map<String, Map<String, String>>, value: String, lang: AppLanguage): String =
        table[value]?.get(lang.column)?.takeIf { it.isNotEmpty() } ?: value

    companion object {
        fun from(files: Map<String, String?>): LookupTables = LookupTables(
            country = readValueTable(files["lookup_country.csv"]),
            language = readValueTable(files["lookup_language.csv"]),
            targetZone = readValueTable(files["lookup_target_zone.csv"]),
            marketOverrides = readMarketTable(files["lookup_market_overrides.csv"]),
        )

        private fun readValueTable(text: String?): Map<String, Map<String, String>> {
            if (text.isNullOrEmpty()) return emptyMap()
            val (header, rows) = Csv.parseWithHeader(text)
            val valueCol = header.indexOf("value")
            if (valueCol < 0) return emptyMap()
            val out = LinkedHashMap<String, Map<String, String>>()
            for (row in rows) {
                val value = row.getValue("value")
                // The columns after the first header column become the row's per-language texts.
                // Missing cells become empty strings, which label() treats as absent. A repeated
                // value replaces the earlier row's texts.
                out[value] = header.drop(1).associateWith { row[it].orEmpty() }
            }
            return out
        }

        private fun readMarketTable(text: String?): Map<String, Map<String, String>> {
            if (text.isNullOrEmpty()) return emptyMap()
            val (header, rows) = Csv.parseWithHeader(text)
            if ("market" !in header || "value" !in header) return emptyMap()
            val out = LinkedHashMap<String, Map<String, String>>()
            for (row in rows) {
                val market = row.getValue("market")
                val canonical = row.getValue("value")
                // The first two header columns are skipped as text columns. The NUL separator
                // keeps the market and the value apart once they are joined into one key.
                out["$market\u0000$canonical"] = header.drop(2).associateWith { row[it].orEmpty() }
            }
            return out
        }
    }
}
