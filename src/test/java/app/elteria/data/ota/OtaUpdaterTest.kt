/*
 * Tests the data update check against a fake source that returns a given manifest text and package
 * bytes. Every refusal, whether from the manifest or from downloaded bytes that do not match it,
 * must leave the store empty, and manifest-level refusals must come before any download. Failures
 * are matched by a word in the reason text.
 */
package app.elteria.data.ota

import app.elteria.data.MemoryStore
import app.elteria.data.compress.Sha256
import app.elteria.data.packageZip
import app.elteria.data.station
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OtaUpdaterTest {
    private val zip = packageZip("v2", listOf(station("a")))

    /**
     * The manifest lambda can throw, which is how the tests act out HTTP errors and lost
     * connections.
     */
    private class FakeSource(val manifest: () -> String, val bytes: ByteArray) : OtaSource {
        var downloads = 0
        override suspend fun fetchManifest() = manifest()
        override suspend fun download(url: String): ByteArray = bytes.also { downloads++ }
        override suspend fun fetchText(url: String) = error("unused")
    }

    /**
     * extra is raw JSON added before the closing brace, so a test can add fields such as
     * schemaVersion or minAppVersion.
     */
    private fun manifest(version: String = "v2", size: Int = zip.size, sha: String = Sha256.hex(zip), extra: String = "") =
        """{"dataVersion":"$version","url":"https://ota.updates.example/data/p.zip","size":$size,"sha256":"$sha"$extra}"""

    private fun check(json: () -> String, bytes: ByteArray = zip, install: Boolean = true): Pair<OtaResult, FakeSource> =
        runBlocking {
            val source = FakeSource(json, bytes)
            val store = MemoryStore()
            // The installed data is "v1" and the app's versionCode is 5.
            val result = OtaUpdater(store, source, appVersionCode = 5).check("v1", install)
            // A refused package never reaches the store.
            if (result !is OtaResult.Updated) assertTrue(store.files.isEmpty())
            result to source
        }

    private fun failed(json: () -> String, bytes: ByteArray = zip): String =
        (check(json, bytes).first as OtaResult.Failed).reason

    @Test
    fun refusesBeforeDownloading() {
        // The same version as installed means up to date.
        assertEquals(OtaResult.UpToDate, check({ manifest(version = "v1") }).first)
        assertTrue(failed({ manifest(extra = ""","schemaVersion":2""") }).contains("格式版本 2"))
        // The manifest asks for versionCode 6 but the app has 5.
        assertTrue(failed({ manifest(extra = ""","minAppVersion":6""") }).contains("versionCode ≥ 6"))
        assertTrue(failed({ "not json" }).contains("无法解析"))
        // An HTTP error is a failure naming its status; an IOException means offline.
        assertTrue(failed({ throw OtaHttpException("HTTP 404") }).contains("404"))
        assertEquals(OtaResult.Offline, check({ throw IOException("no route") }).first)
        // With install off, a newer version is only reported as available, and nothing is
        // downloaded.
        val (available, source) = check({ manifest() }, install = false)
        assertEquals("v2", (available as OtaResult.Available).manifest.dataVersion)
        assertEquals(0, source.downloads)
    }

    @Test
    fun refusesBytesThatDoNotMatchTheManifest() {
        assertTrue(failed({ manifest(size = zip.size + 1) }).contains("字节数"))
        assertTrue(failed({ manifest(sha = "0".repeat(64)) }).contains("sha256"))
        val other = packageZip("v3", listOf(station("a")))
        // Size and digest match the bytes, but the package inside says v3 while the manifest says
        // v2, so it is refused.
        assertTrue(failed({ manifest(size = other.size, sha = Sha256.hex(other)) }, other).contains("包内 v3"))
        // A good package installs and reports from v1 to v2 with 1 record.
        assertEquals(OtaResult.Updated("v1", "v2", 1), check({ manifest() }).first)
    }
}
