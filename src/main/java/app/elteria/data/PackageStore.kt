package app.elteria.data

/**
 * Persistence for the installed offline dataset (manifest + records + lookups + version marker).
 */
interface PackageStore {
    suspend fun write(name: String, bytes: ByteArray)

    /**
     * Null means no entry with this name; the loader treats that as an unusable install.
     */
    suspend fun read(name: String): ByteArray?

    suspend fun readVersion(): String?

    suspend fun writeVersion(version: String)

    /** Remove a stored entry by name. */
    suspend fun remove(name: String)
}
