/*
 * Turns the text of records.ndjson into a list of Station by scanning characters directly, with no
 * general JSON tree. parseRecords walks from object to object. readObject sends each key to a
 * typed reader. Every reader returns its value paired with the index just past it, and that index
 * becomes the cursor for the next step. Keys that are not recognised go through skipValue. Every
 * error goes through malformed, which tags it with the number of the object being parsed.
 */
package app.elteria.data

import app.elteria.model.Station

/**
 * records.ndjson 的专用快速解析器。
 *
 * 按固定字段集逐字符分发（[parseRecords]）：已知字段直接读取取值，未知字段的值被跳过。
 * 格式不符时一律抛 [DataPackageException]。
 */
internal object FastNdjson {

    /**
     * This prefix starts every error message, so a failure always names the file it came from.
     */
    private const val RECORDS = "records.ndjson"

    /**
     * @param expectedCount 清单登记的记录数；大于 0 且行数不符即抛异常。
     */
    fun parseRecords(text: String, expectedCount: Int): List<Station> {
        // Presizing avoids repeated growth. With expectedCount 0 or less, the list starts at
        // capacity 1024 instead.
        val out = ArrayList<Station>(if (expectedCount > 0) expectedCount else 1024)
        val n = text.length
        var p = 0
        var line = 0
        while (true) {
            p = skipWhitespace(text, p, n)
            if (p >= n) break
            // This counts objects, not physical lines. Two objects on one line get the numbers 1
            // and 2, and blank lines are never counted.
            line++
            if (text[p] != '{') {
                throw DataPackageException("$RECORDS 第 $line 行不是 JSON 对象（起始字符 '${text[p]}'）")
            }
            p = readObject(text, p, n, line, out)
        }
        // A count of 0 or less turns this check off. An empty object `{}` still adds a Station, so
        // it counts toward the total.
        if (expectedCount > 0 && out.size != expectedCount) {
            throw DataPackageException("$RECORDS 行数与清单不符：清单 $expectedCount 条，实际 ${out.size} 条")
        }
        return out
    }

    /** 解析一个紧凑 JSON 对象，返回越过对象结束花括号后的下标。 */
    private fun readObject(t: String, start: Int, n: Int, line: Int, out: MutableList<Station>): Int {
        // start is the index of '{'.
        var p = start + 1
        p = skipWhitespace(t, p, n)
        if (p >= n) throw malformed(line, "对象未闭合")
        if (t[p] == '}') {
            // An empty object still yields a Station, with blank id, source and station and freq
            // 0.0.
            out.add(Station(id = "", source = "", freq = 0.0, station = ""))
            return p + 1
        }

        // A key that never appears leaves its default here. If a key appears twice, the later
        // value overwrites the earlier one.
        var id = ""
        var source = ""
        var freq = 0.0
        var freqFlag = ""
        var station = ""
        var startMin: Int? = null
        var endMin: Int? = null
        var days = ""
        var daysNote = ""
        var language = ""
        var power: Double? = null
        var azimuth: Double? = null
        var omni = false
        var transmitter = ""
        var country = ""
        var lat: Double? = null
        var lon: Double? = null
        var targetZone = ""
        var validFrom = ""
        var validTo = ""

        while (true) {
            // p sits on the first non-whitespace character after '{' or ','. A trailing comma, as
            // in {"id":"a",}, fails here because the next character is '}'.
            if (t[p] != '"') throw malformed(line, "期望字段名，实际 '${t[p]}'")
            val (key, afterKey) = readString(t, p, n, line)
            p = skipWhitespace(t, afterKey, n)
            if (p >= n || t[p] != ':') throw malformed(line, "字段 $key 后缺少 ':'")
            p = skipWhitespace(t, p + 1, n)
            // Each branch returns the index just past the value. The `.also` block stores the
            // value in the local var as a side effect.
            p = when (key) {
                "id" -> readString(t, p, n, line).also { id = it.first }.second
                "source" -> readString(t, p, n, line).also { source = it.first }.second
                "freq" -> readNumber(t, p, n, line).also {
                    freq = it.first.toDoubleOrNull() ?: throw malformed(line, "freq 不是数字")
                }.second
                "freqFlag" -> readString(t, p, n, line).also { freqFlag = it.first }.second
                "station" -> readString(t, p, n, line).also { station = it.first }.second
                "startMin" -> readNullableInt(t, p, n, line).also { startMin = it.first }.second
                "endMin" -> readNullableInt(t, p, n, line).also { endMin = it.first }.second
                "days" -> readString(t, p, n, line).also { days = it.first }.second
                "daysNote" -> readString(t, p, n, line).also { daysNote = it.first }.second
                "language" -> readString(t, p, n, line).also { language = it.first }.second
                "power" -> readNullableNumber(t, p, n, line).also { power = it.first }.second
                "azimuth" -> readNullableNumber(t, p, n, line).also { azimuth = it.first }.second
                "omni" -> readBoolean(t, p, n, line).also { omni = it.first }.second
                "transmitter" -> readString(t, p, n, line).also { transmitter = it.first }.second
                "country" -> readString(t, p, n, line).also { country = it.first }.second
                "lat" -> readNullableNumber(t, p, n, line).also { lat = it.first }.second
                "lon" -> readNullableNumber(t, p, n, line).also { lon = it.first }.second
                "targetZone" -> readString(t, p, n, line).also { targetZone = it.first }.second
                "validFrom" -> readString(t, p, n, line).also { validFrom = it.first }.second
                "validTo" -> readString(t, p, n, line).also { validTo = it.first }.second
                else -> skipValue(t, p, n, line)
            }
            // Whitespace is allowed both before and after each value.
            p = skipWhitespace(t, p, n)
            if (p >= n) throw malformed(line, "对象未闭合")
            when (t[p]) {
                ',' -> {
                    p = skipWhitespace(t, p + 1, n)
                    if (p >= n) throw malformed(line, "对象未闭合")
                }
                '}' -> {
                    // The arguments are positional, so their order maps one-to-one onto Station's
                    // constructor parameters.
                    out.add(
                        Station(
                            id, source, freq, freqFlag, station, startMin, endMin, days, daysNote,
                            language, power, azimuth, omni, transmitter, country, lat, lon,
                            targetZone, validFrom, validTo,
                        ),
                    )
                    return p + 1
                }
                else -> throw malformed(line, "期望 ',' 或 '}'，实际 '${t[p]}'")
            }
        }
    }

    /** @return 解码后的值 + 越过闭合引号的下标。转义走慢路径。 */
    private fun readString(t: String, start: Int, n: Int, line: Int): Pair<String, Int> {
        // start must be on the opening quote. The returned index points past the closing quote.
        if (start >= n || t[start] != '"') throw malformed(line, "期望字符串")
        val contentStart = start + 1
        var p = contentStart
        var plain = true
        while (p < n) {
            when (t[p]) {
                '\\' -> {
                    plain = false
                    // Skipping two characters steps over the escaped character, so `\"` never ends
                    // the string.
                    p += 2
                }
                '"' -> {
                    // When a string has no backslash, it is one substring with no copying per
                    // character.
                    val s = if (plain) t.substring(contentStart, p) else unescape(t, contentStart, p)
                    return s to p + 1
                }
                else -> p++
            }
        }
        throw malformed(line, "字符串未闭合")
    }

    /**
     * end is the index of the closing quote, which is not included.
     */
    private fun unescape(t: String, start: Int, end: Int): String {
        val sb = StringBuilder(end - start)
        var i = start
        while (i < end) {
            val c = t[i]
            if (c != '\\') {
                sb.append(c)
                i++
                continue
            }
            // Any escape not listed below, such as `\x`, is replaced by the character after the
            // backslash.
            when (t[i + 1]) {
                '"' -> sb.append('"')
                '\\' -> sb.append('\\')
                '/' -> sb.append('/')
                'b' -> sb.append('\b')
                'f' -> sb.append('\u000C')
                'n' -> sb.append('\n')
                'r' -> sb.append('\r')
                't' -> sb.append('\t')
                'u' -> {
                    val hex = if (i + 6 <= end) t.substring(i + 2, i + 6).toIntOrNull(16) else null
                    sb.append((hex ?: throw DataPackageException("$RECORDS 含非法 \\u 转义")).toChar())
                    i += 4
                }
                else -> sb.append(t[i + 1])
            }
            i += 2
        }
        return sb.toString()
    }

    /**
     * This only slices a run of digits, '.', 'e'/'E' and signs. Callers convert the text and
     * decide what to do if it fails.
     */
    private fun readNumber(t: String, start: Int, n: Int, line: Int): Pair<String, Int> {
        var p = start
        if (p < n && (t[p] == '-' || t[p] == '+')) p++
        while (p < n) {
            val c = t[p]
            if (c.isDigit() || c == '.' || c == 'e' || c == 'E' || c == '-' || c == '+') p++ else break
        }
        // If nothing was consumed, for example at a letter or a quote, the value is not a number.
        if (p == start) throw malformed(line, "期望数字")
        return t.substring(start, p) to p
    }

    private fun readNullableNumber(t: String, start: Int, n: Int, line: Int): Pair<Double?, Int> {
        // A `null` literal yields null and advances past its four characters.
        if (startsWithNull(t, start, n)) return null to start + 4
        val (s, p) = readNumber(t, start, n, line)
        // If the text cannot be parsed, as with `1-2`, this yields null instead of throwing.
        return s.toDoubleOrNull() to p
    }

    private fun readNullableInt(t: String, start: Int, n: Int, line: Int): Pair<Int?, Int> {
        if (startsWithNull(t, start, n)) return null to start + 4
        val (s, p) = readNumber(t, start, n, line)
        // Any fraction is truncated toward zero, so `90.9` becomes 90 and `-5.5` becomes -5.
        return s.toDoubleOrNull()?.toInt() to p
    }

    /**
     * `null` is rejected here, so omni must be a real boolean when it is present.
     */
    private fun readBoolean(t: String, start: Int, n: Int, line: Int): Pair<Boolean, Int> = when {
        t.startsWith("true", start) -> true to start + 4
        t.startsWith("false", start) -> false to start + 5
        else -> throw malformed(line, "期望布尔值")
    }

    private fun startsWithNull(t: String, start: Int, n: Int): Boolean =
        start + 4 <= n && t.startsWith("null", start)

    /** 跳过一个未知字段的值（字符串/数字/布尔/null/数组/对象）。 */
    private fun skipValue(t: String, start: Int, n: Int, line: Int): Int {
        if (start >= n) throw malformed(line, "字段值缺失")
        return when (t[start]) {
            '"' -> readString(t, start, n, line).second
            '[', '{' -> {
                // depth counts open brackets. Strings are read whole, so a `]` inside a string is
                // not counted. For example, [1,{"a":"]"}] goes to depth 1, then 2, then 1, then 0.
                var depth = 0
                var p = start
                while (p < n) {
                    when (t[p]) {
                        '"' -> p = readString(t, p, n, line).second
                        '[', '{' -> { depth++; p++ }
                        ']', '}' -> {
                            depth--
                            p++
                            if (depth == 0) return p
                        }
                        else -> p++
                    }
                }
                throw malformed(line, "嵌套结构未闭合")
            }
            else -> when {
                // The three literals are matched by prefix only. Anything else is treated as a
                // number.
                startsWithNull(t, start, n) -> start + 4
                t.startsWith("true", start) -> start + 4
                t.startsWith("false", start) -> start + 5
                else -> readNumber(t, start, n, line).second
            }
        }
    }

    /**
     * Only the four JSON whitespace characters are skipped.
     */
    private fun skipWhitespace(t: String, from: Int, n: Int): Int {
        var p = from
        while (p < n && t[p].let { it == ' ' || it == '\n' || it == '\r' || it == '\t' }) p++
        return p
    }

    /**
     * line is the object number from parseRecords.
     */
    private fun malformed(line: Int, detail: String) =
        DataPackageException("$RECORDS 第 $line 行解析失败：$detail")
}
