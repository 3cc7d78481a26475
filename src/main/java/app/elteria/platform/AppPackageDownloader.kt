package app.elteria.platform

import app.elteria.data.ota.OtaHttpException
import java.io.File
import java.io.IOException

/**
 * 应用包下载抽象。
 */
interface AppPackageDownloader {
    /**
     * 把应用包字节流下到 [destination]。
     *
     * @param url 下载地址；
     * @param destination 下到目标文件；
     * @param onProgress 下载进度回调；
     * @return 是否下载成功。
     * @throws OtaHttpException HTTP 错误
     * @throws IOException 读写错误
     */
    @Throws(OtaHttpException::class, IOException::class)
    suspend fun downloadTo(
        url: String,
        destination: File,
        onProgress: (Float) -> Unit,
    ): Boolean
}
