/*
 * Drives the data update and the app self-update end to end through the real activity, with an
 * OtaStubServer serving whatever the helpers write into a temporary folder. Each scenario
 * publishes a manifest and package, taps a button on the settings tab and waits for the expected
 * status text, so the order of publish, server start and tap decides what the app sees. A third
 * test runs a raw socket server to show that a download reports progress before the whole body has
 * arrived. Helpers build OTA manifests and rewrite the bundled data zip's version.
 */
package app.elteria

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.runComposeUiTest
import app.elteria.data.DataPackage
import app.elteria.data.compress.Sha256
import app.elteria.model.AppManifest
import app.elteria.model.OtaManifest
import app.elteria.platform.AndroidKtorOtaSource
import app.elteria.platform.FilePackageStore
import app.elteria.ui.i18n.AppLanguage
import app.elteria.ui.i18n.fill
import app.elteria.ui.i18n.stringTableOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import ota.stub.OtaStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The data update and the app self-update through MainActivity against the OTA stand-in
 * (stubs/ota) on https://ota.updates.example/.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    /**
     * The folder's root is what the stub server serves; publishData and publishApp write their
     * files under it.
     */
    @get:Rule val folder = TemporaryFolder()
    private val strings = stringTableOf(AppLanguage.EN)
    /**
     * Started only partway through a test, or never, so the teardown stops it only if it exists.
     */
    private var server: OtaStubServer? = null

    @After fun stopServer() { server?.stop() }

    @Test fun dataUpdate() {
        val bundled = javaClass.getResource("/composeResources/app.elteria.generated.resources/files/elteria-data.zip")!!.readBytes()
        val current = DataPackage.readManifest(bundled)
        val newer = current.dataVersion + ".1"
        runComposeUiTest {
            val activity = startApp()
            tap(hasContentDescription(strings.tabSettings))
            // No server is running yet, so the check made at start-up can only report offline.
            seen(hasText(strings.updateOffline)) // the start-up check, with no server

            // Publishing the bundled package under its own version must produce "up to date" and
            // no install.
            publishData(current.dataVersion, bundled)
            server = OtaStubServer(folder.root).start()
            tap(hasText(strings.updateCheckNow))
            seen(hasText(strings.updateUpToDate))

            // withVersion changes the version inside the package too, so the package agrees with
            // the published manifest; with a current version "2025.1" this publishes "2025.1.1".
            publishData(newer, withVersion(bundled, newer))
            tap(hasText(strings.updateCheckNow))
            // The record count stays the bundled one because only the manifest's version changed.
            seen(hasText(fill(strings.updateUpdated, "v" to newer, "n" to current.records)))
            assertEquals(newer, runBlocking { FilePackageStore(activity.filesDir).readVersion() })

            // The declared sha256 no longer matches the bytes, so the install must fail and the
            // installed version must stay at newer.
            publishData(newer + ".1", withVersion(bundled, newer + ".1"), sha256 = "0".repeat(64))
            tap(hasText(strings.updateCheckNow))
            // Only the failure text up to its first placeholder is matched, since the rest is
            // filled with the reason.
            seen(hasText(strings.updateFailed.substringBefore("{"), substring = true) and hasText("sha256", substring = true))
            assertEquals(newer, runBlocking { FilePackageStore(activity.filesDir).readVersion() })

            server!!.stop()
            tap(hasText(strings.updateCheckNow))
            seen(hasText(strings.updateOffline))
        }
        // A second composition starts a fresh activity; the summary must come from the store
        // written in the first one.
        runComposeUiTest { // the next start reads the updated store
            val activity = startApp()
            tap(hasContentDescription(strings.tabSettings))
            seen(hasText(fill(strings.dataSummary, "v" to newer, "season" to current.season, "n" to current.records)))
        }
    }

    @Test fun appSelfUpdate() {
        // 1,572,864 bytes is 1.5 × 1024 × 1024, which is why the offer below shows the size "1.5".
        val apk = ByteArray(1_572_864) { it.toByte() }
        // Published before the activity starts so that its start-up check already finds version
        // 1.1.0.
        publishApp(2, "1.1.0", apk)
        server = OtaStubServer(folder.root).start()
        val app = RuntimeEnvironment.getApplication()
        // Sets the installed versionName through the shadow package manager; the settings footer
        // must show it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.0.3"
        runComposeUiTest {
            val activity = startApp()
            tap(hasContentDescription(strings.tabSettings))
            seen(hasText(" · v1.0.3", substring = true))
            seen(hasText(fill(strings.appUpdateAvailable, "v" to "1.1.0", "size" to "1.5")))

            tap(hasText(strings.appUpdateInstall))
            // Without permission to install packages, install leads to a prompt whose button must
            // open this package's unknown-sources settings.
            tap(hasText(strings.appUpdateGoSettings))
            val settings = shadowOf(activity).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
            assertEquals("package:app.elteria", settings.dataString)

            shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
            tap(hasText(strings.appUpdateInstall))
            // The download runs away from the main looper, so the looper is idled on every poll
            // until the install intent appears, for up to 20 seconds.
            waitUntil(timeoutMillis = 20_000) { shadowOf(Looper.getMainLooper()).idle(); shadowOf(activity).peekNextStartedActivity() != null }
            val install = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            // The verified file is handed out through the file provider from cache/update, named
            // after the versionName.
            assertEquals("content://app.elteria.fileprovider/cache/update/elteria-1.1.0.apk", install.dataString)
            assertEquals("application/vnd.android.package-archive", install.type)

            // A newer versionCode with a sha256 that does not match: it is offered, but installing
            // it must fail and leave no file in the cache.
            publishApp(3, "1.2.0", apk, sha256 = "0".repeat(64))
            tap(hasText(strings.appUpdateCheckNow))
            seen(hasText(fill(strings.appUpdateAvailable, "v" to "1.2.0", "size" to "1.5")))
            tap(hasText(strings.appUpdateInstall))
            seen(hasText(strings.appUpdateFailed.substringBefore("{"), substring = true) and hasText("sha256", substring = true))
            assertFalse(File(activity.cacheDir, "update/elteria-1.2.0.apk").exists())

            // A published versionCode of 1 must be reported as up to date.
            publishApp(1, "1.0.0", apk)
            tap(hasText(strings.appUpdateCheckNow))
            seen(hasText(strings.appUpdateUpToDate))
        }
    }

    /** The package reaches the disk as it arrives: progress is reported before the rest is sent. */
    @Test fun appPackageStreamsToDisk() {
        // Half of the 512 KiB body is 262,144 bytes.
        val half = 256 * 1024
        val progressed = CountDownLatch(1)
        val restSent = AtomicBoolean(false)
        ServerSocket(0).use { listener ->
            thread {
                listener.accept().use { socket ->
                    val request = socket.getInputStream().bufferedReader()
                    // Reads and drops the request's header lines up to the blank line that ends
                    // them.
                    while (request.readLine().orEmpty().isNotEmpty()) Unit
                    val out = socket.getOutputStream()
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: ${2 * half}\r\n\r\n".encodeToByteArray())
                    out.write(ByteArray(half))
                    out.flush()
                    // The rest waits for the first progress call, but for at most 5 seconds, so a
                    // client that reports nothing early gets the whole body late instead of
                    // hanging.
                    progressed.await(5, TimeUnit.SECONDS)
                    out.write(ByteArray(half))
                    out.flush()
                    restSent.set(true)
                }
            }
            val file = folder.newFile()
            var earlyProgress = false
            runBlocking {
                AndroidKtorOtaSource().downloadTo("http://localhost:${listener.localPort}/app.apk", file) {
                    // Only the first callback decides, while the latch is still up; it counts as
                    // early if the second half had not been sent.
                    if (progressed.count > 0) earlyProgress = !restSent.get()
                    progressed.countDown()
                }
            }
            assertTrue(earlyProgress)
            // The file must end up holding the full 524,288 bytes.
            assertEquals(2L * half, file.length())
        }
    }

    /**
     * Writes the zip under data/ and a data/version.json naming it; the record count is read from
     * the zip's own manifest, and sha256 defaults to the real digest.
     */
    private fun publishData(version: String, zip: ByteArray, sha256: String = Sha256.hex(zip)) {
        val name = "data/elteria-data-$version.zip"
        write(name, zip)
        write("data/version.json", Json.encodeToString(OtaManifest.serializer(), OtaManifest(
            dataVersion = version, records = DataPackage.readManifest(zip).records,
            url = "https://ota.updates.example/$name", size = zip.size.toLong(), sha256 = sha256,
        )).encodeToByteArray())
    }

    /**
     * The same for the app: the apk under app/ and app/version.json describing it.
     */
    private fun publishApp(versionCode: Int, versionName: String, apk: ByteArray, sha256: String = Sha256.hex(apk)) {
        val name = "app/elteria-$versionName.apk"
        write(name, apk)
        write("app/version.json", Json.encodeToString(AppManifest.serializer(), AppManifest(
            versionCode = versionCode, versionName = versionName, packageName = "app.elteria",
            size = apk.size.toLong(), sha256 = sha256, url = "https://ota.updates.example/$name",
        )).encodeToByteArray())
    }

    /**
     * Creates parent folders first, so any path under the root can be published.
     */
    private fun write(name: String, bytes: ByteArray) =
        File(folder.root, name).apply { parentFile.mkdirs() }.writeBytes(bytes)

    /** The bundled package with another dataVersion in its manifest.json; the other files stay as they are. */
    private fun withVersion(zip: ByteArray, version: String): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            ZipInputStream(zip.inputStream()).use { input ->
                generateSequence { input.nextEntry }.forEach { entry ->
                    var bytes = input.readBytes()
                    if (entry.name == DataPackage.MANIFEST_FILE) {
                        // The manifest is handled as a plain JSON object so that every key other
                        // than dataVersion is kept as it was.
                        val manifest = Json.parseToJsonElement(bytes.decodeToString()).jsonObject
                        // Adding a pair to the map replaces the existing dataVersion value.
                        bytes = JsonObject(manifest + ("dataVersion" to JsonPrimitive(version))).toString().encodeToByteArray()
                    }
                    // A new entry built from the name alone lets ZipOutputStream work out the size
                    // and CRC for the changed bytes.
                    z.putNextEntry(ZipEntry(entry.name))
                    z.write(bytes)
                    z.closeEntry()
                }
            }
        }
        return out.toByteArray()
    }
}
