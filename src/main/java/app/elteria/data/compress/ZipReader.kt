/*
 * Reads a ZIP archive held in memory. entries() finds the end-of-central-directory record and
 * turns each central directory record into an Entry. read() uses an Entry to find its local
 * header, copies or inflates the data, then checks the length and CRC-32. Offsets are
 * bounds-checked before they are read, and failures are raised as ZipException.
 */
package app.elteria.data.compress

/**
 * ZIP 中央目录读取器：定位 EOCD → 解析中央目录条目 → 读取并（stored / deflate）解压。
 * 不支持 zip64 扩展（遇到即抛错）。
 */
object ZipReader {

    private const val EOCD_SIGNATURE = 0x06054b50
    private const val CENTRAL_SIGNATURE = 0x02014b50
    private const val LOCAL_SIGNATURE = 0x04034b50
    private const val METHOD_STORED = 0
    private const val METHOD_DEFLATE = 8
    private const val MAX_COMMENT = 0xffff

    /** deflate 格式本身的最大压缩比（每个 258 字节的匹配至少占 2 bit）。 */
    private const val DEFLATE_MAX_RATIO = 1032L
    /**
     * Added as slack to compressedSize * DEFLATE_MAX_RATIO in read().
     */
    private const val DEFLATE_MAX_MATCH = 258L

    data class Entry(
        val name: String,
        val method: Int,
        val compressedSize: Int,
        val uncompressedSize: Int,
        val crc32: Long,
        val localHeaderOffset: Int,
    )

    fun entries(zip: ByteArray): List<Entry> {
        val eocd = findEndOfCentralDirectory(zip)
        /**
         * The EOCD holds the total entry count at offset 10 and the central directory start at
         * offset 16.
         */
        val count = le16(zip, eocd + 10)
        var offset = le32(zip, eocd + 16)
        val result = ArrayList<Entry>(count)
        repeat(count) {
            requireRange(zip, offset, 46, "中央目录条目")
            if (le32(zip, offset) != CENTRAL_SIGNATURE) {
                throw ZipException("中央目录条目签名不对（偏移 $offset）")
            }
            val method = le16(zip, offset + 10)
            // Masked to an unsigned Long so a stored CRC at or above 0x80000000 does not go
            // negative before the comparison in read().
            val crc = le32(zip, offset + 16).toLong() and 0xffffffffL
            val compressed = le32(zip, offset + 20)
            val uncompressed = le32(zip, offset + 24)
            val nameLen = le16(zip, offset + 28)
            val extraLen = le16(zip, offset + 30)
            val commentLen = le16(zip, offset + 32)
            val localOffset = le32(zip, offset + 42)
            // An all-ones 32-bit field reads back as -1 and means the real value is in a zip64
            // extra field.
            if (compressed == 0xffffffff.toInt() || uncompressed == 0xffffffff.toInt() || localOffset == 0xffffffff.toInt()) {
                throw ZipException("包内使用了 zip64 扩展，当前实现不支持")
            }
            // Any other value of 2^31 or more wraps to a negative Int and is refused, which keeps
            // sizes and offsets below 2 GiB.
            if (compressed < 0 || uncompressed < 0 || localOffset < 0) {
                throw ZipException("中央目录条目的长度或偏移无效（偏移 $offset）")
            }
            requireRange(zip, offset + 46, nameLen + extraLen + commentLen, "中央目录条目名称与扩展字段")
            val name = decodeUtf8(zip, offset + 46, nameLen)
            result += Entry(name, method, compressed, uncompressed, crc, localOffset)
            // The next record starts after the 46-byte fixed part plus the three variable fields,
            // e.g. 46 + 8 + 0 + 0 = 54 bytes further on.
            offset += 46 + nameLen + extraLen + commentLen
        }
        return result
    }

    fun readEntry(zip: ByteArray, name: String): ByteArray? {
        // Parses the directory again on every call. With duplicate names the first record wins,
        // and an unknown name gives null.
        val entry = entries(zip).firstOrNull { it.name == name } ?: return null
        return read(zip, entry)
    }

    fun readText(zip: ByteArray, name: String): String? = readEntry(zip, name)?.decodeToString()

    fun read(zip: ByteArray, entry: Entry): ByteArray {
        var offset = entry.localHeaderOffset
        requireRange(zip, offset, 30, "本地文件头：${entry.name}")
        if (le32(zip, offset) != LOCAL_SIGNATURE) {
            throw ZipException("本地文件头签名不对：${entry.name}（偏移 $offset）")
        }
        // 本地头的文件名与扩展字段长度，可能与中央目录里的不一致，必须用本地头自己的
        val nameLen = le16(zip, offset + 26)
        val extraLen = le16(zip, offset + 28)
        offset += 30 + nameLen + extraLen
        if (entry.compressedSize < 0 || entry.uncompressedSize < 0) {
            throw ZipException("条目长度无效：${entry.name}")
        }
        requireRange(zip, offset, entry.compressedSize, "条目数据：${entry.name}")

        val data = when (entry.method) {
            METHOD_STORED -> {
                if (entry.compressedSize != entry.uncompressedSize) {
                    throw ZipException("stored 条目的压缩/原始长度不一致：${entry.name}")
                }
                zip.copyOfRange(offset, offset + entry.compressedSize)
            }
            METHOD_DEFLATE -> {
                // Rejects impossible sizes before inflating: with compressedSize 10 the limit is
                // 10 * 1032 + 258 = 10578, so a claimed 20000 fails. Long arithmetic keeps the
                // product from overflowing.
                if (entry.uncompressedSize.toLong() > entry.compressedSize.toLong() * DEFLATE_MAX_RATIO + DEFLATE_MAX_MATCH) {
                    throw ZipException("deflate 条目的原始长度超出格式可能的范围：${entry.name}")
                }
                Inflate.inflate(zip, offset, entry.compressedSize, entry.uncompressedSize)
            }
            else -> throw ZipException("不支持的压缩方式 ${entry.method}：${entry.name}")
        }
        if (data.size != entry.uncompressedSize) {
            throw ZipException("解压长度与包头不符：${entry.name} 期望 ${entry.uncompressedSize}，实际 ${data.size}")
        }
        val actualCrc = Crc32.of(data)
        if (actualCrc != entry.crc32) {
            throw ZipException("CRC32 校验失败：${entry.name} 期望 %08x，实际 %08x".formatCrc(entry.crc32, actualCrc))
        }
        return data
    }

    /** 从文件尾向前找 EOCD 签名（它后面可跟最多 65535 字节的注释）。 */
    private fun findEndOfCentralDirectory(zip: ByteArray): Int {
        // The EOCD is 22 bytes and may be followed by up to 65535 comment bytes, so only that tail
        // is scanned. An input under 22 bytes gives an empty range and falls through to the throw.
        val lowest = (zip.size - 22 - MAX_COMMENT).coerceAtLeast(0)
        for (i in zip.size - 22 downTo lowest) {
            if (le32(zip, i) == EOCD_SIGNATURE) return i
        }
        throw ZipException("找不到 ZIP 中央目录结尾标记（文件不是 zip 或已截断）")
    }

    private fun requireRange(zip: ByteArray, off: Int, len: Int, what: String) {
        // The sum is taken as a Long so a large offset plus a length cannot wrap past the check.
        if (off < 0 || len < 0 || off.toLong() + len > zip.size) {
            throw ZipException("$what 超出文件范围（偏移 $off，长度 $len）")
        }
    }

    private fun le16(b: ByteArray, off: Int): Int =
        (b[off].toInt() and 0xff) or ((b[off + 1].toInt() and 0xff) shl 8)

    private fun le32(b: ByteArray, off: Int): Int =
        (b[off].toInt() and 0xff) or
            ((b[off + 1].toInt() and 0xff) shl 8) or
            ((b[off + 2].toInt() and 0xff) shl 16) or
            ((b[off + 3].toInt() and 0xff) shl 24)

    private fun decodeUtf8(b: ByteArray, off: Int, len: Int): String =
        b.decodeToString(startIndex = off, endIndex = off + len)
}
