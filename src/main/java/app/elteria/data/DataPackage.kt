/*
 * Reads a ZIP data package into a StationDataset by first reading the manifest and checking its
 * schema version. Each file the manifest lists is then found among the ZIP entries, checked for
 * byte length and optionally SHA-256, and decoded to text. The records text goes to FastNdjson
 * along with the manifest's record count, and the full map of decoded texts goes to
 * LookupTables.from. readManifest and parse share decodeManifest, which wraps any decode failure
 * in DataPackageException.
 */
package app.elteria.data

import app.elteria.data.compress.Sha256
import app.elteria.data.compress.ZipReader
import app.elteria.model.PackageManifest
import app.elteria.model.Station
import kotlinx.serialization.json.Json

/**
 * 把 ZIP 数据包解析成 [StationDataset]。
 *
 * 入口 [parse] 接收 ZIP 字节数组，校验完整性（每个清单声明文件存在 + 字节数 + sha256）。
 * [parseRecords] 按行解析 NDJSON 台站数据。
 * [readManifest] 只读 ZIP 里的 manifest.json。
 */
object DataPackage {

    const val MANIFEST_FILE = "manifest.json"
    const val RECORDS_FILE = "records.ndjson"
    const val SUPPORTED_SCHEMA_VERSION = 1
    val LOOKUP_FILES = listOf(
        "lookup_country.csv",
        "lookup_language.csv",
        "lookup_target_zone.csv",
        "lookup_market_overrides.csv",
    )

    /**
     * Unknown manifest keys are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * 只读清单：从 ZIP 包中提取并解析 `manifest.json`。
     *
     * @throws DataPackageException 清单缺失或解析失败
     */
    fun readManifest(zip: ByteArray): PackageManifest {
        val raw = ZipReader.readText(zip, MANIFEST_FILE)
            ?: throw DataPackageException("包内缺少 $MANIFEST_FILE")
        return decodeManifest(raw)
    }

    /**
     * 解析已读出的 manifest.json 文本（不校验 ZIP 条目存在性）。
     *
     * @throws DataPackageException 解析失败
     */
    fun decodeManifest(text: String): PackageManifest {
        return runCatching { json.decodeFromString<PackageManifest>(text) }
            .getOrElse { throw DataPackageException("$MANIFEST_FILE 解析失败：${it.message}", it) }
    }

    /**
     * 解析并校验一个数据包。
     *
     * @param verifyHashes true 时校验每个文件 sha256；false 时只校验条目存在与字节数。
     * @throws DataPackageException 任何完整性 / 格式问题
     */
    fun parse(zip: ByteArray, verifyHashes: Boolean = true): StationDataset {
        val manifest = readManifest(zip)
        if (manifest.schemaVersion != SUPPORTED_SCHEMA_VERSION) {
            throw DataPackageException(
                "包格式版本 ${manifest.schemaVersion} 不受支持（本版本客户端支持 $SUPPORTED_SCHEMA_VERSION）"
            )
        }

        // Entries are indexed by name, and when two entries share a name the last one wins.
        val entries = ZipReader.entries(zip).associateBy { it.name }

        // 校验清单声明的每个文件：存在 + 字节数 + sha256。
        val texts = HashMap<String, String>()
        val declared = manifest.files
        // An empty files map is rejected because the verification loop would otherwise pass
        // without checking anything.
        if (declared.isEmpty()) {
            throw DataPackageException("manifest.json 缺少 files 段，无法校验完整性")
        }
        for ((name, meta) in declared) {
            val entry = entries[name]
                ?: throw DataPackageException("清单声明了 $name，包里却没有")
            val bytes = ZipReader.read(zip, entry)
            // Length is compared before hashing, so a truncated or padded file fails without its
            // digest being computed.
            if (bytes.size.toLong() != meta.bytes) {
                throw DataPackageException("$name 字节数与清单不符：清单 ${meta.bytes}，实际 ${bytes.size}")
            }
            if (verifyHashes) {
                val hex = Sha256.hex(bytes)
                if (hex != meta.sha256) {
                    throw DataPackageException("$name 的 sha256 与清单不符：清单 ${meta.sha256}，实际 $hex")
                }
            }
            // Bytes are decoded as UTF-8, and only files the manifest declares are kept, so a
            // records file present in the ZIP but not listed still fails below.
            texts[name] = bytes.decodeToString()
        }

        val recordsText = texts[RECORDS_FILE]
            ?: throw DataPackageException("包内缺少 $RECORDS_FILE")
        val records = parseRecords(recordsText, manifest.records)

        return StationDataset(
            manifest = manifest,
            records = records,
            lookups = LookupTables.from(texts),
        )
    }

    /**
     * 解析 NDJSON（每行一个 [app.elteria.model.Station] JSON 对象）为台站列表，
     * 具体解析与条数核对交给 [FastNdjson]。
     */
    fun parseRecords(text: String, expectedCount: Int): List<Station> {
        return FastNdjson.parseRecords(text, expectedCount)
    }
}
