/*
 * Stand-in for the OTA server https://ota.updates.example/ (data and app updates), which can't be
 * reached from these machines: a small HTTPS file server that serves the files of a folder (data
 * manifest data/version.json and its package, app manifest app/version.json and its apk) by their
 * paths, and answers 404 for a missing file. Its certificate for ota.updates.example is made by keytool
 * in the build (target/ota/); the JVM's -Djdk.net.hosts.file maps the name to 127.0.0.1 and
 * -Djavax.net.ssl.trustStore trusts the certificate, so the app's own URLs reach this server.
 */
package ota.stub

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class OtaStubServer(
    private val folder: File,
    private val port: Int = 443,
    private val keyStore: File = File(System.getProperty("ota.keyStore", "target/ota/ota-server.p12")),
    private val password: String = System.getProperty("ota.keyStorePassword", "elteria-ota"),
) {
    private var server: HttpsServer? = null

    fun start(): OtaStubServer {
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(keyStore).use { load(it, password.toCharArray()) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password.toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val root = folder.canonicalFile
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                exchange.use {
                    val file = File(root, it.requestURI.path).canonicalFile
                    if (file.isFile && file.startsWith(root)) {
                        it.sendResponseHeaders(200, file.length())
                        file.inputStream().use { input -> input.copyTo(it.responseBody) }
                    } else {
                        it.sendResponseHeaders(404, -1)
                    }
                }
            }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}

/** `main(folder, [port])`: serves folder on port (443 by default) until the process ends. */
fun main(args: Array<String>) {
    val folder = File(args.getOrNull(0) ?: error("usage: OtaStubServer <folder> [port]"))
    val port = args.getOrNull(1)?.toInt() ?: 443
    OtaStubServer(folder, port).start()
    println("OTA stand-in: https://ota.updates.example${if (port == 443) "" else ":$port"}/ serves $folder")
}
