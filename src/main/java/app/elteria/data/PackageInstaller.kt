/*
 * Installs a data package zip into PackageStore only after every entry passes path, size and
 * sha256 checks against the manifest, so a rejected package writes nothing. Writes then follow a
 * fixed order: an in-progress marker holding the data version, the data files, the version, and
 * finally removal of the marker.
 */
package app.elteria.data

import app.elteria.data.compress.Sha256
import app.elteria.data.compress.ZipReader

/**
 * 安装器：校验 -> 拆分 -> 写入数据文件 -> 最后写版本。
 * 写入期间留下 install.in-progress 标记（内容为数据版本），全部写完后删除。
 */
class PackageInstaller(
    private val store: PackageStore,
) {
    /** 校验 -> 拆分 -> 写入。失败抛 DataPackageException；成功返回 InstallResult。 */
    suspend fun install(zipBytes: ByteArray): InstallResult {
        val manifest = DataPackage.readManifest(zipBytes)
        if (manifest.schemaVersion != DataPackage.SUPPORTED_SCHEMA_VERSION) {
            throw DataPackageException(
                "包格式版本 ${manifest.schemaVersion} 不受支持（本版本客户端支持 1）"
            )
        }

        // 逐文件校验：字节数 + sha256；清单外的条目与清单里缺的文件都拒绝
        val entries = ZipReader.entries(zipBytes)
        // Each entry must be a relative path and match its manifest size and hash, and the size is
        // checked before the hash. The manifest file itself is accepted without being listed and
        // is kept, so it is also written and reported in the result.
        val files = entries.map { entry ->
            if (!isRelativeInside(entry.name)) {
                throw DataPackageException("${entry.name} 不是包内相对路径")
            }
            val bytes = ZipReader.read(zipBytes, entry)
            val expected = manifest.files[entry.name]
            if (expected != null) {
                if (bytes.size.toLong() != expected.bytes) {
                    throw DataPackageException(
                        "${entry.name} 字节数与清单不符：清单 ${expected.bytes}，实际 ${bytes.size}"
                    )
                }
                val actual = Sha256.hex(bytes)
                if (actual != expected.sha256) {
                    throw DataPackageException("${entry.name} 的 sha256 与清单不符")
                }
            } else if (entry.name != DataPackage.MANIFEST_FILE) {
                throw DataPackageException("${entry.name} 未在清单登记")
            }
            entry.name to bytes
        }
        // Covers the reverse case, where the manifest names a file that no zip entry supplies,
        // such as a listed lookup_country.csv that is absent from the zip.
        manifest.files.keys.firstOrNull { name -> files.none { it.first == name } }
            ?.let { throw DataPackageException("清单声明了 $it，包里却没有") }

        // 先写进行中标记，再写数据文件，版本最后写，完成后移除标记。
        store.write(INSTALL_MARKER, manifest.dataVersion.encodeToByteArray())
        for ((name, bytes) in files) {
            store.write(name, bytes)
        }
        // The version is written only after every file. If writing stops midway, the marker stays
        // behind and writeVersion has not yet been called.
        store.writeVersion(manifest.dataVersion)
        store.remove(INSTALL_MARKER)

        return InstallResult(
            dataVersion = manifest.dataVersion,
            records = manifest.records,
            files = files.map { it.first },
        )
    }

    private fun isRelativeInside(name: String): Boolean {
        if (name.isEmpty() || name.startsWith("/") || name.startsWith("\\")) return false
        if (name.length >= 2 && name[1] == ':') return false
        // Splitting on both separators rejects any segment that is exactly .., such as in
        // data/../x.csv, while a name like a..b is still allowed. The check above rejects drive
        // prefixes such as C:.
        return name.split('/', '\\').none { it == ".." }
    }
}
