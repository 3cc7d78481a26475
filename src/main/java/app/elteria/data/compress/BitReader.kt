package app.elteria.data.compress

/**
 * LSB 优先（低位在前）的位流读取器——正是 DEFLATE 的位序。
 */
internal class BitReader(
    private val src: ByteArray,
    private val start: Int,
    private val end: Int,
) {
    private var pos = start
    private var buf = 0
    private var avail = 0

    /** 窥视（不消耗）最多 [n] 位；流尽之后用 0 位填充，留给容错。 */
    fun peek(n: Int): Int {
        // Each refill adds 8 bits, so avail stays below n + 8; n must stay under 25 for every bit
        // to fit in the 32-bit buf.
        while (avail < n) {
            // Past end, zero bytes are fed in; they only count once consumed, and checkOverrun
            // limits that.
            val b = if (pos < end) src[pos++].toInt() and 0xFF else 0
            buf = buf or (b shl avail)
            avail += 8
        }
        return buf and ((1 shl n) - 1)
    }

    /** 丢弃已窥视过的 [n] 位。 */
    fun skip(n: Int) {
        peek(n) // 确保低 n 位已在缓冲区
        buf = buf ushr n
        avail -= n
        checkOverrun(n)
    }

    /** 读取并消耗 [n] 位。 */
    fun bits(n: Int): Int {
        val v = peek(n)
        buf = buf ushr n
        avail -= n
        checkOverrun(n)
        return v
    }

    /** 已消耗（skip/bits/advanceBytes）的总位数。 */
    private var consumedBits = 0

    /**
     * 位流越界检测。
     *
     * [peek] 在流尽时用 0 位填充而**永不抛出**：[Huffman.decode] 一次窥视 9 位、只**消耗**
     * 码长 len 位，合法流尾部的码字也会窥视到填充的 0。但若数据被截断，填充的 0 会让解码器
     * 不停地"解出"码字。
     *
     * 因此跟踪累计消耗位数，一旦超过真实位流总长（+[OVERRUN_TOLERANCE] 的少量余量）就立即
     * 抛出 [DeflateException]，把"截断或损坏"作为具体原因报告出来。
     */
    private fun checkOverrun(justConsumed: Int) {
        consumedBits += justConsumed
        // For a 10-byte source realBits is 80, so consuming the 88th bit throws.
        if (consumedBits > realBits + OVERRUN_TOLERANCE) {
            throw DeflateException("位流越界：已消费 $consumedBits 位，流内只有 $realBits 位（数据被截断或损坏）")
        }
    }

    /** 丢弃当前已读部分字节的余位，用于存储（未压缩）块按字节边界对齐。 */
    fun alignToByte() {
        // Only the bits left of the current byte go; whole bytes already buffered stay readable.
        val drop = avail and 7
        buf = buf ushr drop
        avail -= drop
    }

    /** 当前源字节位置（已读入位缓冲区的字节之后）。 */
    val bytePosition: Int get() = pos

    /** 在对齐之后跳过 [n] 个原始字节（超出末尾则抛出）。 */
    fun advanceBytes(n: Int) {
        if (pos + n > end) throw DeflateException("读取 $n 字节超出流尾")
        pos += n
        consumedBits += n * 8 // 字节按位计入，令 checkOverrun 的总量自洽
    }

    private val realBits = (end - start) * 8

    private companion object {
        /** 容错位数：允许超出真实位流不足一字节的填充位。 */
        const val OVERRUN_TOLERANCE = 7
    }
}
