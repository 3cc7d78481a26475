/*
 * Computes a SHA-256 digest in pure Kotlin. digest pads the whole input into one buffer, then runs
 * the compression rounds over each 64-byte block, chaining an eight-word state. hex formats that
 * digest as lowercase hexadecimal.
 */
package app.elteria.data.compress

/**
 * SHA-256 摘要的纯 Kotlin 实现。
 */
object Sha256 {
    private val K = intArrayOf(
        0x428a2f98, 0x71374491, -0x4a3f0431, -0x164a245b,
        0x3956c25b, 0x59f111f1, -0x6dc07d5c, -0x54e3a12b,
        -0x27f85568, 0x12835b01, 0x243185be, 0x550c7dc3,
        0x72be5d74, -0x7f214e02, -0x6423f959, -0x3e640e8c,
        -0x1b64963f, -0x1041b87a, 0x0fc19dc6, 0x240ca1cc,
        0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
        -0x67c1aeae, -0x57ce3993, -0x4ffcd838, -0x40a68039,
        -0x391ff40d, -0x2a586eb9, 0x06ca6351, 0x14292967,
        0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13,
        0x650a7354, 0x766a0abb, -0x7e3d36d2, -0x6d8dd37b,
        -0x5d40175f, -0x57e599b5, -0x3db47490, -0x3893ae5d,
        -0x2e6d17e7, -0x2966f9dc, -0x0bf1ca7b, 0x106aa070,
        0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5,
        0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
        0x748f82ee, 0x78a5636f, -0x7b3787ec, -0x7338fdf8,
        -0x6f410006, -0x5baf9315, -0x41065c09, -0x398e870e,
    )

    private val IV = intArrayOf(
        0x6a09e667, -0x4498517b, 0x3c6ef372, -0x5ab00ac6,
        0x510e527f, -0x64fa9774, 0x1f83d9ab, 0x5be0cd19,
    )

    private fun rotr(x: Int, n: Int): Int = (x ushr n) or (x shl (32 - n))

    fun digest(bytes: ByteArray): ByteArray {
        val s = IV.copyOf()
        val w = IntArray(64)
        // 填充：0x80、0 字节，最后 8 字节为大端位长
        val bitLen = bytes.size.toLong() * 8
        // Rounds up to whole 64-byte blocks, leaving room for the 0x80 byte and the 8-byte length.
        // For example, 55 input bytes give 64 and 56 give 128.
        val total = ((bytes.size + 9 + 63) / 64) * 64
        val buf = ByteArray(total).also { bytes.copyInto(it); it[bytes.size] = 0x80.toByte() }
        // Writes the bit length big-endian into the last 8 bytes. The bytes between 0x80 and the
        // length stay zero from the new ByteArray.
        for (i in 0..7) buf[total - 8 + i] = (bitLen ushr (56 - i * 8)).toByte()
        var off = 0
        while (off < total) {
            for (i in 0..15) {
                val j = off + i * 4
                // Builds 16 big-endian words from the block. Masking each byte with 0xFF stops
                // Byte.toInt from sign-extending.
                w[i] = ((buf[j].toInt() and 0xFF) shl 24) or ((buf[j + 1].toInt() and 0xFF) shl 16) or
                    ((buf[j + 2].toInt() and 0xFF) shl 8) or (buf[j + 3].toInt() and 0xFF)
            }
            // The message schedule extends the 16 loaded words to 64, each derived from earlier
            // words.
            for (i in 16..63) {
                val s0 = rotr(w[i - 15], 7) xor rotr(w[i - 15], 18) xor (w[i - 15] ushr 3)
                val s1 = rotr(w[i - 2], 17) xor rotr(w[i - 2], 19) xor (w[i - 2] ushr 10)
                w[i] = w[i - 16] + s0 + w[i - 7] + s1
            }
            var a = s[0]; var b = s[1]; var c = s[2]; var d = s[3]
            var e = s[4]; var f = s[5]; var g = s[6]; var h = s[7]
            for (i in 0..63) {
                val s1 = rotr(e, 6) xor rotr(e, 11) xor rotr(e, 25)
                val ch = (e and f) xor (e.inv() and g)
                val t1 = h + s1 + ch + K[i] + w[i]
                val s0 = rotr(a, 2) xor rotr(a, 13) xor rotr(a, 22)
                val mj = (a and b) xor (a and c) xor (b and c)
                val t2 = s0 + mj
                // Shifts the working variables down by one position. Int addition wraps modulo
                // 2^32, as the algorithm requires.
                h = g; g = f; f = e; e = d + t1
                d = c; c = b; b = a; a = t1 + t2
            }
            // Adds this block's result into the running state so that the next block continues
            // from it.
            s[0] += a; s[1] += b; s[2] += c; s[3] += d
            s[4] += e; s[5] += f; s[6] += g; s[7] += h
            off += 64
        }
        val out = ByteArray(32)
        for (i in 0..7) {
            val v = s[i]
            // Emits each state word big-endian, giving the 32-byte digest.
            out[i * 4] = (v ushr 24).toByte()
            out[i * 4 + 1] = (v ushr 16).toByte()
            out[i * 4 + 2] = (v ushr 8).toByte()
            out[i * 4 + 3] = v.toByte()
        }
        return out
    }

    fun hex(bytes: ByteArray): String {
        val sb = StringBuilder(64)
        for (b in digest(bytes)) {
            val v = b.toInt() and 0xFF
            // Each byte becomes two lowercase hex digits, high nibble first, so the result is
            // always 64 characters.
            sb.append("0123456789abcdef"[v ushr 4]).append("0123456789abcdef"[v and 15])
        }
        return sb.toString()
    }
}
