/*
 * Downloads a URL into a file through the inherited Ktor client, streaming the body in 64 KiB
 * chunks and reporting progress after each chunk. A non-success status throws OtaHttpException
 * before the file is touched.
 */
package app.elteria.platform

import app.elteria.data.ota.KtorOtaSource
import app.elteria.data.ota.OtaHttpException
import app.elteria.data.ota.createOtaHttpClient
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import java.io.File

/**
 * Android 版下载实现：流式下载 + 进度回调，边读边写磁盘。
 */
class AndroidKtorOtaSource(
    client: HttpClient = createOtaHttpClient(),
) : KtorOtaSource(client), AppPackageDownloader {

    /** 流式下载到 destination；onProgress(0f..1f 或 -1f=未知总长)。 */
    override suspend fun downloadTo(
        url: String,
        destination: File,
        onProgress: (Float) -> Unit,
    ): Boolean {
        // The block form hands the body over unread, so the loop below streams it to disk.
        return client.prepareRequest {
            url(url)
            header(HttpHeaders.CacheControl, "no-store")
            method = HttpMethod.Get
        }.execute { res ->
            if (!res.status.isSuccess()) throw OtaHttpException("下载失败：HTTP ${res.status.value}")
            // A missing or non-numeric Content-Length gives -1, so every progress report becomes
            // -1f.
            val total = res.headers[HttpHeaders.ContentLength]?.toLongOrNull() ?: -1L
            destination.parentFile?.mkdirs()
            // use closes the file even when reading throws, and an existing file is overwritten.
            destination.outputStream().use { out ->
                val channel = res.bodyAsChannel()
                val buf = ByteArray(64 * 1024)
                var read = 0L
                while (!channel.isClosedForRead) {
                    val n = channel.readAvailable(buf, 0, buf.size)
                    // A count of zero or less ends the loop.
                    if (n <= 0) break
                    out.write(buf, 0, n)
                    read += n
                    // With total 200000, a first 65536-byte chunk reports about 0.33, and coerceIn
                    // caps the value at 1 if more bytes arrive than were declared.
                    onProgress(if (total > 0) (read.toFloat() / total).coerceIn(0f, 1f) else -1f)
                }
            }
            true
        }
    }
}
