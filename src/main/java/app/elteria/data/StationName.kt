/*
 * Normalizes station names and scores two names by 2·LCS / (combined length) after normalization.
 * similarity normalizes both inputs and then delegates to similarityNormalized, which callers with
 * pre-normalized strings can call directly. A length-ratio bound skips the LCS when the score
 * cannot reach 0.54.
 */
package app.elteria.data

/**
 * 名称归一化与相似度。
 * 归一化规则：去掉括号（含全角括号）内的内容、转小写、只保留字母数字。
 * 相似度：长度比门 → 0.54；归一化 LCS 计算（两行滚动，fill 复用）。
 */
object StationName {

    /** 归一化：逐字符扫描，按括号深度跳过括号内内容。 */
    fun normalize(raw: String): String {
        val sb = StringBuilder(raw.length)
        var depth = 0
        for (ch in raw) {
            when (ch) {
                '(', '（' -> depth++
                ')', '）' -> {
                    // An unmatched closing bracket is ignored, so depth never goes negative. For
                    // example, "a)b" keeps "ab".
                    if (depth > 0) depth--
                }
                else -> if (depth <= 0 && ch.isLetterOrDigit()) sb.append(ch.lowercaseChar())
            }
        }
        return sb.toString()
    }

    fun similarity(a: String, b: String): Double =
        similarityNormalized(normalize(a), normalize(b))

    /** 预归一化版本：输入需已经过 normalize。 */
    fun similarityNormalized(x: String, y: String): Double {
        // A name that normalizes to empty, such as one written entirely inside brackets, scores 0.
        if (x.isEmpty() || y.isEmpty()) return 0.0
        if (x == y) return 1.0
        // 上界剪枝：相似度 = 2L/(x+y) ≤ 2*min/(x+y)，短者占比不够 0.54 直接判空，省去 LCS。
        val minL = minOf(x.length, y.length)
        // Example: lengths 2 and 10 give 4/12 ≈ 0.33, which is below 0.54, so the result is 0
        // without running the LCS.
        if (2.0 * minL / (x.length + y.length) < 0.54) return 0.0
        val l = lcsLength(x, y)
        return 2.0 * l / (x.length + y.length)
    }

    /** 两行滚动的 LCS：prev/cur 复用，fill 置零后交换。 */
    private fun lcsLength(x: String, y: String): Int {
        // The longer string drives the outer loop, so each row is sized by the shorter string.
        val a = if (x.length >= y.length) x else y
        val b = if (x.length >= y.length) y else x
        var prev = IntArray(b.length + 1)
        var cur = IntArray(b.length + 1)
        for (i in 1..a.length) {
            val ai = a[i - 1]
            for (j in 1..b.length) {
                cur[j] = if (ai == b[j - 1]) prev[j - 1] + 1 else maxOf(prev[j], cur[j - 1])
            }
            // After the swap, this zeroed row becomes cur, so cur[0] stays 0 as the base read when
            // j = 1.
            prev.fill(0)
            val tmp = prev; prev = cur; cur = tmp
        }
        // After the final swap, prev holds the last computed row.
        return prev[b.length]
    }
}
