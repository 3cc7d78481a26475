/*
 * Builds the default Ktor client and the OtaSource that wraps it. All three fetch methods go
 * through get. Because expectSuccess is off, get is the only place a status is checked, and it
 * turns a non-2xx status into an OtaHttpException.
 */
package app.elteria.data.ota

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.isSuccess

/**
 * 默认 HTTP 客户端：连接、请求、读写分别设超时。
 *
 * expectSuccess=false：非 2xx 响应不抛异常，由调用方自行判断状态码。
 */
fun createOtaHttpClient(): HttpClient = HttpClient {
    install(HttpTimeout) {
        connectTimeoutMillis = 10_000
        // The 600 s request timeout bounds the whole call, while the 30 s socket timeout bounds
        // silence between packets, so a slow but steady download can run well past 30 s.
        requestTimeoutMillis = 600_000
        socketTimeoutMillis = 30_000
    }
    expectSuccess = false
}

/**
 * 基于 Ktor [HttpClient] 的 [OtaSource]：GET 远端地址。
 *
 * 非 2xx 抛 [OtaHttpException]（消息简短，可直接展示）；其余异常（断网、超时、DNS、TLS）原样抛出，
 * 由更新器记作离线。
 */
open class KtorOtaSource(
    protected val client: HttpClient = createOtaHttpClient(),
) : OtaSource {

    /**
     * This uses the data-pack manifest URL; AppUpdater instead calls fetchText with its own URL.
     */
    override suspend fun fetchManifest(): String = fetchText(MANIFEST_URL)

    override suspend fun download(url: String): ByteArray = get(url).readRawBytes()

    override suspend fun fetchText(url: String): String = get(url).bodyAsText()

    private suspend fun get(url: String): HttpResponse {
        val res = client.get(url)
        // For example, a 404 response becomes a message ending in "HTTP 404", which AppUpdater can
        // pass on inside Failed.
        if (!res.status.isSuccess()) throw OtaHttpException("服务端返回 HTTP ${res.status.value}")
        return res
    }

    companion object {
        /** 数据包的 OTA 清单，与 [AppUpdater.MANIFEST_URL] 同一主机。 */
        const val MANIFEST_URL = "https://ota.updates.example/data/version.json"
    }
}
