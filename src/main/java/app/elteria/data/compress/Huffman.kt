/*
 * Builds a decoding table from per-symbol code lengths, then decodes symbols from a BitReader.
 * Codes of up to 9 bits are resolved with one peek into a replicated lookup table. Longer codes
 * fall back to reading one bit at a time against the per-length counts and the length-sorted
 * symbol list built in init.
 */
package app.elteria.data.compress

/** 两级 Huffman 解码表，对应 DEFLATE 规定的 Huffman 码规范构造。 */
internal class Huffman(lengths: IntArray) {
    // 码长不超过 FAST_BITS 的码直接用一个展开的查表就解出；其余走 slow path。
    private val fast = IntArray(FAST_SIZE) // 打包 (长度 << 16) | 符号
    private val counts = IntArray(MAX_BITS + 1)
    private val symbols: IntArray // 按码长排序的符号
    private val maxLen: Int

    init {
        for (l in lengths) {
            if (l < 0 || l > MAX_BITS) throw DeflateException("非法的码长 $l")
            if (l > 0) counts[l]++
        }
        // 按码长把符号排序（码规范）。
        val offs = IntArray(MAX_BITS + 2)
        // offs[l] is the first slot in symbols for codes of length l. For example, counts[1]=1 and
        // counts[2]=2 give offs[2]=1 and offs[3]=3.
        for (i in 1..MAX_BITS) offs[i + 1] = offs[i] + counts[i]
        symbols = IntArray(lengths.size)
        var idx = offs.copyOf()
        for (sym in lengths.indices) {
            val l = lengths[sym]
            if (l > 0) symbols[idx[l]++] = sym
        }
        var ml = 0
        for (i in MAX_BITS downTo 1) if (counts[i] > 0) {
            ml = i
            break
        }
        maxLen = ml
        // 建立快速查表。canonical code：按 (长度, 码数) 分配连续的码值。
        var code = 0
        var start = 0
        for (len in 1..MAX_BITS) {
            val c = counts[len]
            if (len <= FAST_BITS) {
                for (i in 0 until c) {
                    val sym = symbols[start + i]
                    // 反转位以便 LSB 优先读取。
                    var rev = reverseBits(code + i, len)
                    val packed = (len shl 16) or sym
                    // 用高位填充展开，令任何 9 位窗口都能落到它。
                    while (rev < FAST_SIZE) {
                        fast[rev] = packed
                        rev += 1 shl len
                    }
                }
            }
            start += c
            // This is the canonical rule: the first code of the next length is the first code of
            // this length plus its count, shifted left. For example, one 1-bit code (code 0) makes
            // the 2-bit codes start at 2.
            code = (code + c) shl 1
        }
    }

    /** 从 [r] 解出一个符号。 */
    fun decode(r: BitReader): Int {
        val peek = r.peek(FAST_BITS)
        val packed = fast[peek]
        // Zero means no code of up to 9 bits matches these bits. A real entry always has a length
        // of at least 1 in its high half, so it is never zero.
        if (packed != 0) {
            r.skip(packed ushr 16)
            return packed and 0xFFFF
        }
        return decodeSlow(r)
    }

    /** slow path：逐位读取，复用码规范。 */
    private fun decodeSlow(r: BitReader): Int {
        var code = 0
        var first = 0
        var index = 0
        for (len in 1..maxLen) {
            code = code or r.bits(1)
            val count = counts[len]
            // code - first is this code's offset among the codes of the current length. index is
            // the slot of the first symbol of that length.
            if (code - first < count) return symbols[index + (code - first)]
            index += count
            first = (first + count) shl 1
            code = code shl 1 // 为下一位腾出最低位
        }
        throw DeflateException("非法的 Huffman 码（前缀不匹配任何符号）")
    }

    private fun reverseBits(value: Int, length: Int): Int {
        var v = value
        var r = 0
        for (i in 0 until length) {
            r = (r shl 1) or (v and 1)
            v = v ushr 1
        }
        return r
    }

    private companion object {
        const val MAX_BITS = 15
        const val FAST_BITS = 9
        const val FAST_SIZE = 1 shl FAST_BITS
    }
}
