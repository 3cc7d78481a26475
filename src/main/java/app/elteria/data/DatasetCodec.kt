/*
 * Turns a StationDataset, with its manifest, lookup texts and precomputed indices, into one
 * big-endian byte payload and reads it back. encode pushes fields through ByteWriter in a fixed
 * order: header, identity, manifest, lookup texts, stations, two int arrays, then groups. decode
 * pulls the same fields through ByteReader in exactly that order, so a field added on one side
 * must be added at the same spot on the other. The 32-byte identity from identityOf sits right
 * after the magic and format version, and decode compares it before reading anything else. Any
 * bounds or length failure inside ByteReader throws, and decode turns that into null.
 */
package app.elteria.data

import app.elteria.data.compress.Sha256
import app.elteria.model.PackageFile
import app.elteria.model.PackageManifest
import app.elteria.model.Station

/**
 * 把解析后的全量数据集序列化成紧凑二进制缓存,下次按主包指纹直接读回。
 *
 * 缓存识别靠 [identityOf]:主包 manifest 字节的 sha256。指纹、魔数或格式版本不符,或载荷损坏时,
 * [decode] 一律返回 null,不会把坏数据反序列化成"看起来正常"的结果。
 */
internal object DatasetCodec {
    private const val MAGIC = 0x54494443 // "TIDC"
    /**
     * decode rejects any other value before reading further, so it has to change whenever the
     * field layout of encode and decode changes.
     */
    private const val FORMAT_VERSION = 1

    /** 防止损坏缓存里的巨大数值触发过大分配。 */
    private const val MAX_RECORDS = 1_000_000

    /** 主包 manifest 字节的 sha256,作为该载荷的身份标识。 */
    fun identityOf(manifestBytes: ByteArray): ByteArray = Sha256.digest(manifestBytes)

    /**
     * identity is written raw with no length prefix, so decode assumes exactly 32 bytes, the size
     * of a sha256 digest from identityOf.
     */
    fun encode(dataset: StationDataset, identity: ByteArray, lookupTexts: Map<String, String>): ByteArray {
        val precomputed = dataset.exportForCache()
        val manifest = dataset.manifest
        // ensure doubles this buffer as needed, and toByteArray trims the unused tail.
        val writer = ByteWriter(initialSize = 2 * 1024 * 1024)
        writer.writeInt(MAGIC)
        writer.writeInt(FORMAT_VERSION)
        writer.writeBytes(identity)
        writer.writeString(manifest.dataVersion)
        writer.writeInt(manifest.schemaVersion)
        writer.writeString(manifest.season)
        writer.writeString(manifest.validFrom)
        writer.writeString(manifest.validTo)
        writer.writeInt(manifest.files.size)
        // Each entry is key, sha256 string, then byte count as a long; decode rebuilds them into a
        // HashMap, so entry order is not kept.
        manifest.files.forEach { (key, file) ->
            writer.writeString(key)
            writer.writeString(file.sha256)
            writer.writeLong(file.bytes)
        }
        writer.writeInt(manifest.columns.size)
        manifest.columns.forEach { writer.writeString(it) }
        // Count and names come from DataPackage.LOOKUP_FILES, not from lookupTexts, so a listed
        // file missing from the map is stored as an empty string and extra map keys are dropped.
        writer.writeInt(DataPackage.LOOKUP_FILES.size)
        DataPackage.LOOKUP_FILES.forEach { file ->
            writer.writeString(file)
            writer.writeString(lookupTexts[file].orEmpty())
        }
        writer.writeInt(dataset.records.size)
        dataset.records.forEach { writer.writeStation(it) }
        // Both arrays are length-prefixed; decode returns null unless frequencyOrder has exactly
        // one entry per record and every coordinate index is a valid record index.
        writer.writeIntArray(precomputed.frequencyOrder)
        writer.writeIntArray(precomputed.coordinateIndices)
        // Groups are stored as record indices, so this needs the same records list that was just
        // written.
        writer.writeGroups(precomputed.groupIds, dataset.records)
        return writer.toByteArray()
    }

    /** 解析失败或魔数、格式版本、指纹不符时返回 null。 */
    fun decode(bytes: ByteArray, identity: ByteArray): StationDataset? {
        return try {
            val reader = ByteReader(bytes)
            // || short-circuits, so with a wrong magic the version int is never read.
            if (reader.readInt() != MAGIC || reader.readInt() != FORMAT_VERSION) {
                null
            } else if (!reader.readBytes(32).contentEquals(identity)) {
                null
            } else {
                val dataVersion = reader.readString()
                val schemaVersion = reader.readInt()
                val season = reader.readString()
                val validFrom = reader.readString()
                val validTo = reader.readString()
                val files = HashMap<String, PackageFile>(8)
                repeat(reader.readInt()) {
                    files[reader.readString()] = PackageFile(sha256 = reader.readString(), bytes = reader.readLong())
                }
                val columns = ArrayList<String>(8)
                repeat(reader.readInt()) {
                    columns.add(reader.readString())
                }
                val lookupTexts = HashMap<String, String>(8)
                repeat(reader.readInt()) {
                    lookupTexts[reader.readString()] = reader.readString()
                }
                val recordCount = reader.readInt()
                // Checked before the List is allocated so a corrupt count cannot request a huge
                // list; 0 is allowed and yields an empty dataset.
                if (recordCount !in 0..MAX_RECORDS) return null
                val records = List(recordCount) { reader.readStation() }
                val frequencyOrder = reader.readIntArray(recordCount)
                val coordinateIndices = reader.readIntArray(recordCount)
                // With 3 records, coordinateIndices [0, 2] passes while [0, 3] returns null.
                if (frequencyOrder.size != recordCount || coordinateIndices.any { it !in 0 until recordCount }) {
                    return null
                }
                val groupIds = reader.readGroups(records)
                // Leftover bytes after the groups mean the layout does not match, so this throws
                // and decode returns null.
                reader.requireExhausted()
                StationDataset(
                    manifest = PackageManifest(
                        schemaVersion,
                        dataVersion,
                        season,
                        validFrom,
                        validTo,
                        recordCount,
                        files,
                        columns,
                    ),
                    records = records,
                    lookups = LookupTables.from(lookupTexts),
                    precomputed = StationDataset.Precomputed(
                        frequencyOrder = frequencyOrder,
                        coordinateIndices = coordinateIndices,
                        groupIds = groupIds,
                    ),
                )
            }
        } catch (e: RuntimeException) {
            // 任何越界/非法长度都说明是损坏载荷,宁可返回 null,也不返回错数据。
            null
        }
    }

    /**
     * Growable buffer where size counts the written bytes and buffer may be longer.
     */
    private class ByteWriter(initialSize: Int) {
        private var buffer = ByteArray(initialSize)
        private var size = 0

        private fun ensure(extra: Int) {
            if (size + extra <= buffer.size) return
            var next = buffer.size
            // With a 2 MiB buffer holding 2 MiB minus 2 bytes, writing 4 more bytes needs 2 MiB
            // plus 2, so next doubles once to 4 MiB.
            while (next < size + extra) next = next shl 1
            buffer = buffer.copyOf(next)
        }

        fun writeInt(value: Int) {
            ensure(4)
            // Most significant byte first: 0x01020304 becomes bytes 01 02 03 04.
            buffer[size++] = (value ushr 24).toByte()
            buffer[size++] = (value ushr 16).toByte()
            buffer[size++] = (value ushr 8).toByte()
            buffer[size++] = value.toByte()
        }

        fun writeLong(value: Long) {
            // High 32 bits first, then low, matching readLong.
            writeInt((value ushr 32).toInt())
            writeInt(value.toInt())
        }

        fun writeBytes(value: ByteArray) {
            ensure(value.size)
            value.copyInto(buffer, size)
            size += value.size
        }

        fun writeString(value: String) {
            // The prefix is the UTF-8 byte count, not the character count: one CJK character is
            // stored as length 3 followed by 3 bytes.
            val bytes = value.encodeToByteArray()
            writeInt(bytes.size)
            writeBytes(bytes)
        }

        /**
         * Int.MIN_VALUE marks null, so that value cannot round-trip as a non-null Int.
         */
        fun writeNullableInt(value: Int?) = writeInt(value ?: Int.MIN_VALUE)

        /**
         * A 4-byte flag comes first, so null costs 4 bytes and a present value 12.
         */
        fun writeNullableDouble(value: Double?) {
            if (value == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeLong(value.toBits())
            }
        }

        fun writeBoolean(value: Boolean) = writeInt(if (value) 1 else 0)

        fun writeIntArray(value: IntArray) {
            writeInt(value.size)
            value.forEach { writeInt(it) }
        }

        /**
         * Field order must match readStation exactly; freq is non-nullable and is written as its
         * raw bits.
         */
        fun writeStation(value: Station) {
            writeString(value.id)
            writeString(value.source)
            writeLong(value.freq.toBits())
            writeString(value.freqFlag)
            writeString(value.station)
            writeNullableInt(value.startMin)
            writeNullableInt(value.endMin)
            writeString(value.days)
            writeString(value.daysNote)
            writeString(value.language)
            writeNullableDouble(value.power)
            writeNullableDouble(value.azimuth)
            writeBoolean(value.omni)
            writeString(value.transmitter)
            writeString(value.country)
            writeNullableDouble(value.lat)
            writeNullableDouble(value.lon)
            writeString(value.targetZone)
            writeString(value.validFrom)
            writeString(value.validTo)
        }

        fun writeGroups(groupIds: Map<String, String>, records: List<Station>) {
            val indexById = HashMap<String, Int>(records.size * 2)
            // If two stations share an id, the later index wins.
            records.forEachIndexed { index, station -> indexById[station.id] = index }
            // 每个组只登记它的非代表站下标,代表站本身(自指)靠解码时给每条记录写自指回填。
            val membersByGroup = LinkedHashMap<String, MutableList<Int>>()
            groupIds.forEach { (id, groupId) ->
                if (id == groupId) return@forEach
                // Ids that are not among the records are silently dropped.
                val index = indexById[id] ?: return@forEach
                // groupIds {a→a, b→a, c→a} with records [a, b, c] writes one group "a" with
                // members [1, 2].
                membersByGroup.getOrPut(groupId) { ArrayList(2) }.add(index)
            }
            writeInt(membersByGroup.size)
            membersByGroup.forEach { (groupId, members) ->
                writeString(groupId)
                writeInt(members.size)
                members.forEach { writeInt(it) }
            }
        }

        fun toByteArray(): ByteArray = buffer.copyOf(size)
    }

    /**
     * Cursor over a payload: each read advances position, and check throws IllegalStateException
     * on overrun, which decode catches as a RuntimeException.
     */
    private class ByteReader(private val bytes: ByteArray) {
        private var position = 0

        private fun require(count: Int) {
            check(count >= 0 && position + count <= bytes.size) { "读越界" }
        }

        fun readInt(): Int {
            require(4)
            // The also block runs only after the last byte is read, and the earlier terms are
            // evaluated left to right first, so all four reads use the old position.
            return ((bytes[position].toInt() and 0xFF) shl 24) or
                ((bytes[position + 1].toInt() and 0xFF) shl 16) or
                ((bytes[position + 2].toInt() and 0xFF) shl 8) or
                (bytes[position + 3].toInt() and 0xFF).also { position += 4 }
        }

        /**
         * The first readInt supplies the high half; the second is masked so sign extension cannot
         * fill the high 32 bits.
         */
        fun readLong(): Long = ((readInt().toLong()) shl 32) or (readInt().toLong() and 0xFFFFFFFFL)

        fun readBytes(count: Int): ByteArray {
            require(count)
            val value = bytes.copyOfRange(position, position + count)
            position += count
            return value
        }

        fun readString(): String {
            val length = readInt()
            // Checking the length before decodeToString makes a corrupt length fail here rather
            // than decoding a wrong slice.
            check(length >= 0 && position + length <= bytes.size) { "字符串长度 $length 越界" }
            val value = bytes.decodeToString(position, position + length)
            position += length
            return value
        }

        fun readNullableInt(): Int? = readInt().let { if (it == Int.MIN_VALUE) null else it }

        /**
         * Any non-zero flag means eight bytes of double bits follow.
         */
        fun readNullableDouble(): Double? = if (readInt() == 0) null else java.lang.Double.longBitsToDouble(readLong())

        fun readBoolean(): Boolean = readInt() != 0

        /**
         * limit only caps allocation for corrupt sizes; decode checks the exact lengths itself.
         */
        fun readIntArray(limit: Int): IntArray {
            val size = readInt()
            check(size in 0..limit) { "数组长度 $size 越界" }
            return IntArray(size) { readInt() }
        }

        /**
         * Named arguments are evaluated in the order written, which keeps these reads aligned with
         * writeStation.
         */
        fun readStation(): Station = Station(
            id = readString(),
            source = readString(),
            freq = java.lang.Double.longBitsToDouble(readLong()),
            freqFlag = readString(),
            station = readString(),
            startMin = readNullableInt(),
            endMin = readNullableInt(),
            days = readString(),
            daysNote = readString(),
            language = readString(),
            power = readNullableDouble(),
            azimuth = readNullableDouble(),
            omni = readBoolean(),
            transmitter = readString(),
            country = readString(),
            lat = readNullableDouble(),
            lon = readNullableDouble(),
            targetZone = readString(),
            validFrom = readString(),
            validTo = readString(),
        )

        /** 返回站 ID→组代表站 ID 的映射;每条记录都登记自指,组成员回填指向代表站。 */
        fun readGroups(records: List<Station>): Map<String, String> {
            val groupCount = readInt()
            // Every group written has at least one distinct member record, so a count above
            // records.size can only come from corruption.
            check(groupCount in 0..records.size) { "组数 $groupCount 越界" }
            val groupIds = HashMap<String, String>(records.size * 2)
            // Every record starts as its own representative, restoring the self entries
            // writeGroups omitted.
            records.forEach { groupIds[it.id] = it.id }
            repeat(groupCount) {
                val representativeId = readString()
                val memberCount = readInt()
                check(memberCount in 1..records.size) { "组成员数 $memberCount 越界" }
                repeat(memberCount) {
                    val index = readInt()
                    check(index in records.indices) { "组成员下标 $index 越界" }
                    // If a corrupt payload lists the same index in two groups, the later group
                    // wins.
                    groupIds[records[index].id] = representativeId
                }
            }
            return groupIds
        }

        fun requireExhausted() {
            // Reaching the end exactly is required; leftover bytes throw here.
            check(position == bytes.size) { "缓存尾部有 ${bytes.size - position} 字节未读" }
        }
    }
}
