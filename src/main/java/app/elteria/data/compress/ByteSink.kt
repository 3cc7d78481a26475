/*
 * Growable output buffer that a decoder both appends to and reads back from for LZ77
 * back-references. Every write goes through ensure, which checks the limit before it grows the
 * buffer, and growth doubles the current capacity.
 */
package app.elteria.data.compress

/**
 * 自增长的输出缓冲区：DEFLATE 解码器需要处理后向引用（LZ77 反向拷贝自已产出过的字节），
 * 因此必须始终能读到自己已写出的部分。
 *
 * **[limit] 是输出总长的上限：缓冲区**永远不会增长到 [limit] 字节之上**，超出立即抛出
 * [DeflateException]。**
 */
internal class ByteSink(initial: Int, private val limit: Int = Int.MAX_VALUE) {
    private var buf = ByteArray(if (initial > 0) initial else 64)
    var size = 0
        private set

    fun put(b: Int) {
        ensure(1)
        buf[size++] = b.toByte()
    }

    fun putBytes(bytes: ByteArray, off: Int, len: Int) {
        ensure(len)
        bytes.copyInto(buf, size, off, off + len)
        size += len
    }

    /** LZ77 后向（可重叠）拷贝：[dist] 字节之前的 [len] 字节追加到末尾。 */
    fun copyWithin(dist: Int, len: Int) {
        ensure(len)
        var src = size - dist
        // Copying one byte at a time lets the source overlap the bytes being written. For example,
        // with "a" already written, dist 1 and len 4, each step re-reads the byte it just wrote,
        // giving "aaaa".
        repeat(len) { buf[size++] = buf[src++] }
    }

    fun toByteArray(): ByteArray = buf.copyOf(size)

    private fun ensure(extra: Int) {
        // 上限检查先于一切，之后才按需倍增容量。
        if (size + extra > limit)
            throw DeflateException("解压输出超过声明的长度上限 $limit 字节（数据可能已损坏）")
        if (size + extra <= buf.size) return
        var n = buf.size
        while (n < size + extra) n = n shl 1
        buf = buf.copyOf(n)
    }
}
