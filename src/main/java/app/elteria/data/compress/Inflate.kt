/*
 * Decodes a raw DEFLATE stream read from a slice of a byte array into a ByteSink sized by the
 * caller. inflate reads each block header through one BitReader and passes the block on: stored
 * copies bytes, fixed blocks go straight to codes with the built-in tables, and dynamic first
 * builds its own tables and then calls codes. Every block writes into the same sink, so a
 * back-reference can reach bytes written by an earlier block. Malformed input ends in
 * DeflateException.
 */
package app.elteria.data.compress

/**
 * DEFLATE（RFC 1951）解码：stored、固定 Huffman、动态 Huffman 三种块。
 * 输出不超过 [inflate] 的 uncompressedSize；截断或损坏的输入抛 [DeflateException]。
 */
internal object Inflate {

    /**
     * The compressed bits run from offset up to offset + compressedSize in zip.
     */
    fun inflate(zip: ByteArray, offset: Int, compressedSize: Int, uncompressedSize: Int): ByteArray {
        val r = BitReader(zip, offset, offset + compressedSize)
        val out = ByteSink(uncompressedSize, uncompressedSize)
        // The do-while always reads at least one block. The one-bit last flag comes before the
        // two-bit block type, as the stream lays them out.
        do {
            val last = r.bits(1)
            when (r.bits(2)) {
                0 -> stored(r, out)
                1 -> codes(r, out, FIXED_LITERALS, FIXED_DISTANCES)
                2 -> dynamic(r, out)
                else -> throw DeflateException("非法的块类型 3")
            }
        } while (last == 0)
        return out.toByteArray()
    }

    /** 存储块：对齐到字节，LEN 与其反码 NLEN，随后 LEN 个原始字节。 */
    private fun stored(r: BitReader, out: ByteSink) {
        // A stored block starts on a byte boundary, so the header bits left in the current byte
        // are dropped.
        r.alignToByte()
        val len = r.bits(16)
        // NLEN must be LEN's one's complement in 16 bits: for example, LEN 5 (0x0005) needs NLEN
        // 0xFFFA.
        if (r.bits(16) != (len.inv() and 0xFFFF)) throw DeflateException("存储块长度校验失败")
        repeat(len) { out.put(r.bits(8)) }
    }

    /** 动态块：先读码长码表，再读字面量/长度与距离两张表的码长。 */
    private fun dynamic(r: BitReader, out: ByteSink) {
        // This gives 257..288 literal/length lengths, 1..32 distance lengths and 4..19 code-length
        // code lengths.
        val nLit = r.bits(5) + 257
        val nDist = r.bits(5) + 1
        val nCode = r.bits(4) + 4
        val codeLengths = IntArray(19)
        // The lengths arrive in the permuted order, and any that are not sent stay 0. With nCode
        // 4, only symbols 16, 17, 18 and 0 get lengths.
        for (i in 0 until nCode) codeLengths[CODE_LENGTH_ORDER[i]] = r.bits(3)
        val clHuffman = Huffman(codeLengths)
        // Both tables' lengths share one array because a repeat run may cross from the literal
        // part into the distance part.
        val lengths = IntArray(nLit + nDist)
        var i = 0
        while (i < lengths.size) {
            val sym = clHuffman.decode(r)
            // 16 repeats the previous length 3-6 times; 17 and 18 write 3-10 and 11-138 zeros.
            val (value, count) = when (sym) {
                in 0..15 -> sym to 1
                16 -> {
                    // Symbol 16 as the first entry has no earlier length to repeat.
                    if (i == 0) throw DeflateException("码长重复码之前没有码长")
                    lengths[i - 1] to r.bits(2) + 3
                }
                17 -> 0 to r.bits(3) + 3
                // Seven extra bits of 127 give 127 + 11 = 138 zeros, which is the longest run.
                18 -> 0 to r.bits(7) + 11
                else -> throw DeflateException("非法的码长符号 $sym")
            }
            // A run must end exactly at nLit + nDist.
            if (i + count > lengths.size) throw DeflateException("码长重复越过表尾")
            lengths.fill(value, i, i + count)
            i += count
        }
        // The literal table takes the first nLit lengths and the distance table takes the rest.
        codes(r, out, Huffman(lengths.copyOfRange(0, nLit)), Huffman(lengths.copyOfRange(nLit, lengths.size)))
    }

    /** 按两张表解码字面量与 (长度, 距离) 对，直到块尾符号 256。 */
    private fun codes(r: BitReader, out: ByteSink, literals: Huffman, distances: Huffman) {
        while (true) {
            val sym = literals.decode(r)
            when {
                sym < 256 -> out.put(sym)
                sym == 256 -> return
                sym <= 285 -> {
                    // The symbol minus 257 indexes both tables. For example, 266 gives base 13
                    // plus 1 extra bit, so the length is 13 or 14, and 285 gives a length of
                    // exactly 258.
                    val len = LENGTH_BASE[sym - 257] + r.bits(LENGTH_EXTRA[sym - 257])
                    val d = distances.decode(r)
                    // Distance symbols 30 and 31 have no base entry.
                    if (d >= 30) throw DeflateException("非法的距离符号 $d")
                    val dist = DIST_BASE[d] + r.bits(DIST_EXTRA[d])
                    // A distance may not reach back before the first byte already written.
                    if (dist > out.size) throw DeflateException("回溯距离 $dist 超出已解出的 ${out.size} 字节")
                    out.copyWithin(dist, len)
                }
                else -> throw DeflateException("非法的字面量/长度符号 $sym")
            }
        }
    }

    /**
     * This is the order in which the code-length code lengths are stored.
     */
    private val CODE_LENGTH_ORDER = intArrayOf(16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15)

    /**
     * The entries are indexed by length symbol minus 257 (257..285).
     */
    private val LENGTH_BASE = intArrayOf(
        3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
        35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258,
    )
    private val LENGTH_EXTRA = intArrayOf(
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
        3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0,
    )
    /**
     * The entries are indexed by distance symbol, so symbol 4 covers distances 5..6 with 1 extra
     * bit.
     */
    private val DIST_BASE = intArrayOf(
        1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
        257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577,
    )
    private val DIST_EXTRA = intArrayOf(
        0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
        7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13,
    )

    /** 固定 Huffman 表（RFC 1951 3.2.6）。 */
    private val FIXED_LITERALS = Huffman(IntArray(288) { if (it < 144) 8 else if (it < 256) 9 else if (it < 280) 7 else 8 })
    /**
     * All 30 fixed distance codes are 5 bits long.
     */
    private val FIXED_DISTANCES = Huffman(IntArray(30) { 5 })
}
