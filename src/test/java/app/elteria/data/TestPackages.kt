/*
 * Builds test data packages and in-memory stores for the data and OTA tests. packageZip assembles
 * a zip of a records file, a lookup table and a manifest whose declared sizes and digests come
 * from the real bytes, and it can be tampered with before it is written. station fills a Station
 * with defaults that suit most tests. MemoryStore and MemoryCache keep everything in fields that
 * tests inspect directly.
 */
package app.elteria.data

import app.elteria.data.compress.Sha256
import app.elteria.model.PackageFile
import app.elteria.model.PackageManifest
import app.elteria.model.Station
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** A data package zip made the way the server makes it; [tamper] edits the manifest's file list. */
internal fun packageZip(
    version: String,
    records: List<Station>,
    tamper: (Map<String, PackageFile>) -> Map<String, PackageFile> = { it },
): ByteArray {
    // Records are written one JSON object per line.
    val files = mapOf(
        DataPackage.RECORDS_FILE to records.joinToString("\n") { Json.encodeToString(it) }.encodeToByteArray(),
        "lookup_country.csv" to "value,zh-Hans,en\nCHN,中国,China\n".encodeToByteArray(),
    )
    // Sizes and digests are taken from the actual bytes; tamper changes only what the manifest
    // declares, not the bytes written to the zip.
    val declared = tamper(files.mapValues { (_, b) -> PackageFile(Sha256.hex(b), b.size.toLong()) })
    val manifest = Json.encodeToString(PackageManifest(1, version, "A25", records = records.size, files = declared))
    val out = ByteArrayOutputStream()
    // The manifest entry is added after the data files.
    ZipOutputStream(out).use { zip ->
        (files + (DataPackage.MANIFEST_FILE to manifest.encodeToByteArray())).forEach { (name, bytes) ->
            zip.putNextEntry(ZipEntry(name))
            zip.write(bytes)
            zip.closeEntry()
        }
    }
    return out.toByteArray()
}

/**
 * By default the station airs daily from minute 360 to minute 480 of the day, at 9880 kHz, with no
 * coordinates.
 */
internal fun station(id: String, source: String = "HFCC", freq: Double = 9880.0, name: String = "Radio $id",
                     start: Int? = 360, end: Int? = 480, lat: Double? = null, lon: Double? = null) =
    Station(id = id, source = source, freq = freq, station = name, startMin = start, endMin = end,
        days = "1234567", lat = lat, lon = lon)

internal class MemoryStore : PackageStore {
    // The version is kept in this same map under the key "version", so an empty map means nothing
    // at all was written.
    val files = HashMap<String, ByteArray>()
    override suspend fun write(name: String, bytes: ByteArray) { files[name] = bytes }
    override suspend fun read(name: String): ByteArray? = files[name]
    override suspend fun readVersion(): String? = files["version"]?.decodeToString()
    override suspend fun writeVersion(version: String) = write("version", version.encodeToByteArray())
    override suspend fun remove(name: String) { files.remove(name) }
}

/**
 * Holds one cached blob; tests compare its bytes before and after a load.
 */
internal class MemoryCache : DatasetCacheStore {
    var bytes: ByteArray? = null
    override fun read(): ByteArray? = bytes
    override fun write(bytes: ByteArray) { this.bytes = bytes }
}
