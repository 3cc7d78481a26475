package app.elteria.data.compress

import java.util.zip.Deflater
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class InflateTest {
    /** Raw DEFLATE (nowrap) of [data], placed after [pad] leading bytes. */
    private fun deflate(data: ByteArray, level: Int, pad: Int = 0): ByteArray {
        val d = Deflater(level, true).apply { setInput(data); finish() }
        val buf = ByteArray(data.size * 2 + 1024)
        val n = d.deflate(buf, pad, buf.size - pad)
        d.end()
        return buf.copyOf(pad + n)
    }

    private fun blockType(stream: ByteArray, offset: Int = 0) = (stream[offset].toInt() shr 1) and 3

    @Test
    fun inflatesStoredFixedAndDynamicBlocks() {
        val rnd = Random(7)
        // Over 64 KiB, so the stored stream holds several blocks; read from an offset.
        val raw = ByteArray(70_000) { rnd.nextInt(256).toByte() }
        val stored = deflate(raw, Deflater.NO_COMPRESSION, pad = 5)
        assertEquals(0, blockType(stored, 5))
        assertArrayEquals(raw, Inflate.inflate(stored, 5, stored.size - 5, raw.size))

        val short = "hello hello hello, 9880 kHz".encodeToByteArray()
        val fixed = deflate(short, Deflater.BEST_COMPRESSION)
        assertEquals(1, blockType(fixed))
        assertArrayEquals(short, Inflate.inflate(fixed, 0, fixed.size, short.size))

        val words = listOf("radio", "station", "kHz", "UTC", "english", "9880", "shortwave", "\n")
        val text = buildString { repeat(8_000) { append(words[rnd.nextInt(words.size)]).append(' ') } }.encodeToByteArray()
        val dynamic = deflate(text, Deflater.DEFAULT_COMPRESSION)
        assertEquals(2, blockType(dynamic))
        assertArrayEquals(text, Inflate.inflate(dynamic, 0, dynamic.size, text.size))

        // A dynamic block whose end code is one bit long, then a stored block: a whole byte is
        // already buffered at the byte alignment (zlib reads this stream as "axyz").
        val tight = "04c08100000000009056ff13180300fcff78797a".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        assertEquals("axyz", Inflate.inflate(tight, 0, tight.size, 4).decodeToString())
    }

    @Test
    fun refusesCorruptOrTruncatedStream() {
        val text = "station station station radio radio 9880 9880".repeat(50).encodeToByteArray()
        val stream = deflate(text, Deflater.DEFAULT_COMPRESSION)
        assertThrows(DeflateException::class.java) { Inflate.inflate(stream, 0, stream.size / 2, text.size) }
        // Block type 3 is reserved.
        val reserved = stream.copyOf().also { it[0] = (it[0].toInt() or 0b110).toByte() }
        assertThrows(DeflateException::class.java) { Inflate.inflate(reserved, 0, reserved.size, text.size) }
        // A stored block whose length and its complement disagree.
        val stored = byteArrayOf(1, 3, 0, 0, 0, 'a'.code.toByte(), 'b'.code.toByte(), 'c'.code.toByte())
        assertThrows(DeflateException::class.java) { Inflate.inflate(stored, 0, stored.size, 3) }
    }
}
