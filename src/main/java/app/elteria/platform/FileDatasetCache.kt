/*
 * Stores one byte blob as parse-cache.bin inside directory, writing a sibling .tmp file first and
 * renaming it over the target. read gives null when the file is absent or unreadable; write
 * ignores every failure.
 */
package app.elteria.platform

import app.elteria.data.DatasetCacheStore
import java.io.File

/**
 * 解析快照磁盘缓存（真机），只认 `parse-cache.bin`。
 *
 * 纯 java.io；best-effort，读写失败一律静默。
 */
class FileDatasetCache(private val directory: File) : DatasetCacheStore {

    private val file = File(directory, FILE_NAME)
    private val tempFile = File(directory, "$FILE_NAME.tmp")

    /**
     * The isFile check makes a missing file, or a directory at that path, read as null.
     */
    override fun read(): ByteArray? = runCatching {
        if (file.isFile) file.readBytes() else null
    }.getOrNull()

    override fun write(bytes: ByteArray) {
        runCatching {
            // Creates the directory if needed so the first write succeeds on a fresh install.
            directory.mkdirs()
            // 先写 .tmp 再 rename 覆盖目标，避免留下半截 .bin
            tempFile.writeBytes(bytes)
            if (!tempFile.renameTo(file)) { // rename 失败 → 删目标重试一次
                file.delete()
                if (!tempFile.renameTo(file)) tempFile.delete() // 仍失败则清掉 .tmp
            }
        }
    }

    private companion object {
        const val FILE_NAME = "parse-cache.bin"
    }
}
