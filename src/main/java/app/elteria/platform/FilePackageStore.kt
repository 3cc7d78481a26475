/*
 * Stores named byte blobs as files in a data-package subdirectory of root, with the installed
 * version kept as text in a fixed file in the same place. Every access runs on the IO dispatcher.
 * A missing file reads as null. A write goes to name.tmp first, then any old file is deleted and
 * the temp file is renamed. A failed step throws PackageStoreException.
 */
package app.elteria.platform

import app.elteria.data.PackageStore
import app.elteria.data.PackageStoreException
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 数据包目录存储：`root/data-package/`。
 *
 * 写入先写临时文件，再删除旧文件并重命名。
 * 所有文件访问经 IO 调度器。
 */
class FilePackageStore(root: File) : PackageStore {

    private val directory = File(root, "data-package")

    override suspend fun read(name: String): ByteArray? = withContext(Dispatchers.IO) {
        val file = File(directory, name)
        if (file.isFile) file.readBytes() else null
    }

    override suspend fun write(name: String, bytes: ByteArray) = withContext(Dispatchers.IO) {
        // The directory is created lazily on the first write, so read works before it exists.
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw PackageStoreException("无法创建数据目录：${directory.absolutePath}")
        }
        val target = File(directory, name)
        val temp = File(directory, "$name.tmp")
        temp.writeBytes(bytes)
        // The old file is deleted first because File.renameTo is not guaranteed to replace an
        // existing destination.
        if (target.exists() && !target.delete()) {
            throw PackageStoreException("无法覆盖旧文件：${target.absolutePath}")
        }
        if (!temp.renameTo(target)) {
            throw PackageStoreException("无法重命名临时文件：${temp.absolutePath}")
        }
    }

    /**
     * Yields null when no version has been written, and trim drops surrounding whitespace such as
     * a trailing newline.
     */
    override suspend fun readVersion(): String? =
        read(VERSION_FILE)?.decodeToString()?.trim()

    override suspend fun writeVersion(version: String) =
        write(VERSION_FILE, version.encodeToByteArray())

    override suspend fun remove(name: String) = withContext(Dispatchers.IO) {
        // The boolean result of delete is ignored, so removing a missing file is not an error.
        File(directory, name).delete()
        Unit
    }

    private companion object {
        const val VERSION_FILE = "installed.version"
    }
}
