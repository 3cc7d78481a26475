package app.elteria.data.ota

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout

/**
 * 默认 HTTP 客户端：连接、请求、读写分别设超时。
 *
 * expectSuccess=false：非 2xx 响应不抛异常，由调用方自行判断状态码。
 */
fun createOtaHttpClient(): HttpClient = HttpClient {
    install(HttpTimeout) {
        connectTimeoutMillis = 10_000
        // 600_000 ms caps a whole request at ten minutes; stalls fail after 30 s.
        requestTimeoutMillis = 600_000
        socketTimeoutMillis = 30_000
    }
    expectSuccess = false
}
