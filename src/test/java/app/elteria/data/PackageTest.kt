/*
 * Checks that installing a data package is all or nothing and that loading recovers from an
 * interrupted install. The installer must refuse any package whose files differ from the
 * manifest's declared sizes or digests and leave the store empty. The loader test chains three
 * loads over one store and one cache: a first package fills the cache, a leftover install marker
 * forces a reinstall that replaces the cache, and a later load reads the store without installing.
 */
package app.elteria.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class PackageTest {
    /**
     * Two records, so a good install reports a count of 2.
     */
    private val records = listOf(station("a"), station("b", freq = 6000.0))

    @Test
    fun installRefusesWrongSizeOrSha256AndWritesNothing() = runBlocking {
        // Declares one byte more than each file really has; the next line instead declares a
        // digest that is not the real one.
        val wrongSize = packageZip("v2", records) { it.mapValues { (_, f) -> f.copy(bytes = f.bytes + 1) } }
        val wrongSha = packageZip("v2", records) { it.mapValues { (_, f) -> f.copy(sha256 = "0".repeat(64)) } }
        for ((zip, word) in listOf(wrongSize to "字节数", wrongSha to "sha256")) {
            val store = MemoryStore()
            try {
                PackageInstaller(store).install(zip)
                fail("installed a package with a wrong $word")
            } catch (e: DataPackageException) {
                assertTrue(e.message!!, e.message!!.contains(word))
            }
            // A refused package must not leave even part of its files in the store.
            assertTrue(store.files.isEmpty())
        }
        val store = MemoryStore()
        val result = PackageInstaller(store).install(packageZip("v2", records))
        assertEquals("v2" to 2, result.dataVersion to result.records)
        assertEquals("v2", store.readVersion())
        // A completed install removes its marker.
        assertFalse(INSTALL_MARKER in store.files)
    }

    @Test
    fun loaderReinstallsTornInstallAndIgnoresStaleCache() = runBlocking {
        val cache = MemoryCache()
        // An earlier package v1 loaded once leaves its parse cache behind.
        val oldStore = MemoryStore()
        PackageLoader(oldStore, { "v1" }, { packageZip("v1", listOf(station("old"))) }, cache).load()
        val staleCache = cache.bytes
        assertNotNull(staleCache)

        // A torn install: v1 files with the marker of an unfinished v1 install still present.
        oldStore.write(INSTALL_MARKER, "v1".encodeToByteArray())
        val loaded = PackageLoader(oldStore, { "v2" }, { packageZip("v2", records) }, cache).load()
        assertEquals("v2", loaded.manifest.dataVersion)
        assertEquals(listOf("a", "b"), loaded.records.map { it.id })
        assertFalse(INSTALL_MARKER in oldStore.files)
        // The cache from the v1 load must have been replaced, not reused for the v2 data.
        assertFalse(staleCache.contentEquals(cache.bytes))

        // The next start reads the store and the fresh cache; no install happens.
        val again = PackageLoader(oldStore, { "v3" }, { error("no install expected") }, cache).load()
        assertEquals("v2", again.manifest.dataVersion)
        assertEquals(2, again.size)
    }
}
