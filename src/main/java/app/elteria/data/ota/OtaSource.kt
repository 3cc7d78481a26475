package app.elteria.data.ota

/**
 * OTA 拉取来源。测试可注入内存/故障替身，不碰真实网络。
 */
interface OtaSource {
    /** 拉 OTA 清单原文（JSON），失败抛异常。 */
    @Throws(OtaHttpException::class)
    suspend fun fetchManifest(): String
    /** 拉指定 URL 的原始字节，失败抛异常。 */
    @Throws(OtaHttpException::class)
    suspend fun download(url: String): ByteArray
    /** 拉远端绝对 URL 的文本，失败抛异常。 */
    @Throws(OtaHttpException::class)
    suspend fun fetchText(url: String): String
}
