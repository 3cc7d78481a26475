/*
 * Computes a table-driven CRC-32 over a byte range and returns the unsigned 32-bit result in a
 * Long.
 */
package app.elteria.data.compress

/** IEEE CRC-32（反射多项式 0xEDB88320）。 */
object Crc32 {
    private val table = IntArray(256).also { t ->
        for (n in 0 until 256) {
            var c = n
            repeat(8) { c = if ((c and 1) != 0) (c ushr 1) xor -0x12477ce0 else c ushr 1 }
            t[n] = c
        }
    }

    fun of(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size): Long {
        var c = -1
        val end = offset + length
        var i = offset
        while (i < end) {
            // The low 8 bits of the running value xored with the byte pick the table entry. The
            // register starts at -1 and is inverted at the end.
            c = table[(c xor bytes[i].toInt()) and 0xFF] xor (c ushr 8)
            i++
        }
        return (c.inv().toLong()) and 0xFFFFFFFFL
    }
}
