package app.elteria.data

/**
 * 候选行别名展示截断结果。
 *
 * @property shown 候选行内联展示的别名。
 * @property total 别名总数。
 */
data class AltNames(val shown: List<String>, val total: Int)
