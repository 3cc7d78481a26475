/*
 * Turns comma-separated text into rows of string fields by scanning it one character at a time
 * with an in-quotes flag, and parseWithHeader calls parse and keys every later row on the names in
 * the first row.
 */
package app.elteria.data

/**
 * 轻量 CSV 解析器。
 *
 * 支持：带双引号字段（含 `""` 转义、字段内逗号/换行）、CRLF、空行跳过、表头行。
 * 不支持：自定义分隔符（强制逗号）、注释行（`#`）。
 */
object Csv {

    /** 把整段 CSV 文本解析成行列表（每行为字段列表）。 */
    fun parse(text: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var field = StringBuilder()
        var fields = mutableListOf<String>()
        var inQuotes = false
        var i = 0
        fun endField() { fields.add(field.toString()); field = StringBuilder() }
        fun endRow() {
            endField()
            // 整行只有一个空字段（即空行）跳过
            if (fields.size > 1 || fields[0].isNotEmpty()) rows.add(fields)
            fields = mutableListOf()
        }
        while (i < text.length) {
            val c = text[i]
            when {
                inQuotes -> when {
                    // Inside quotes a doubled quote adds one literal quote and skips its partner,
                    // so "a""b" yields a"b, while any other quote closes the quoted part.
                    c == '"' && i + 1 < text.length && text[i + 1] == '"' -> { field.append('"'); i++ }
                    c == '"' -> inQuotes = false
                    else -> field.append(c)
                }
                c == '"' -> inQuotes = true
                c == ',' -> endField()
                c == '\r' -> { /* 忽略 CR（CRLF 中的 LF 负责换行） */ }
                c == '\n' -> endRow()
                else -> field.append(c)
            }
            i++
        }
        // Flushes a last row that has no trailing newline; text ending in a newline leaves both
        // buffers empty, so no extra row is added.
        if (field.isNotEmpty() || fields.isNotEmpty()) endRow()
        return rows
    }

    /** 把 CSV 解析为「表头 + 数据行」的 Map 列表（首行作表头）。 */
    fun parseWithHeader(text: String): Pair<List<String>, List<Map<String, String>>> {
        val rows = parse(text)
        if (rows.isEmpty()) return emptyList<String>() to emptyList()
        val header = rows.first()
        val data = rows.drop(1).mapNotNull { row ->
            if (row.size < header.size) return@mapNotNull null
            header.withIndex().associate { (idx, name) -> name to row[idx] }
        }
        return header to data
    }
}
