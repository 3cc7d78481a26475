package app.elteria.data

import app.elteria.model.PackageManifest

/**
 * Loads the offline dataset from the store, doing a first-run install from the bundled zip when
 * the store is empty and recovering from a torn store (interrupted install) by re-installing the
 * bundled copy.
 */
class PackageLoader(
    private val store: PackageStore,
    private val bundledVersion: suspend () -> String?,
    private val bundledZip: suspend () -> ByteArray,
    private val cache: DatasetCacheStore? = null,
) {
    /**
     * @throws DataPackageException if the bundled package installs but cannot be read back.
     */
    suspend fun load(): StationDataset {
        // A leftover marker means an earlier install never finished, so the stored version is
        // ignored and the bundled copy is reinstalled.
        val marker = store.read(INSTALL_MARKER)
        val torn = marker != null
        val version = if (torn) null else store.readVersion()
        // Install the bundled package when a previous install was interrupted or nothing is
        // installed yet.
        if (version.isNullOrEmpty()) installBundled()
        // Null covers a missing file, an unparsable manifest or records that fail to parse.
        readInstalled()?.let { return it }
        // The installed data could not be read: re-install the bundled copy once and retry.
        installBundled()
        // At most two installs per load: a second unreadable result throws instead of looping.
        return readInstalled() ?: throw DataPackageException("内置数据包安装后仍无法读取")
    }

    /** Version baked into the bundled package. */
    suspend fun bundledVersionOrNull(): String? = bundledVersion()

    private suspend fun installBundled() {
        PackageInstaller(store).install(bundledZip())
    }

    private suspend fun readInstalled(): StationDataset? {
        // Any missing required file makes the install count as unreadable, which triggers a
        // reinstall in load().
        val records = store.read(DataPackage.RECORDS_FILE) ?: return null
        val manifestBytes = store.read(DataPackage.MANIFEST_FILE) ?: return null
        val manifest = runCatching { DataPackage.decodeManifest(manifestBytes.decodeToString()) }.getOrNull()
            ?: return null
        val identity = DatasetCodec.identityOf(manifestBytes)

        // Fast path: the binary cache is used only when its identity matches the current manifest.
        cache?.read()?.let { blob -> DatasetCodec.decode(blob, identity)?.let { return it } }

        // Source-of-truth path: parse the installed files.
        val lookups = DataPackage.LOOKUP_FILES.associateWith { name ->
            store.read(name)?.decodeToString() ?: ""
        }
        // Parse failures become null instead of propagating, so load() can reinstall.
        val dataset = runCatching {
            StationDataset(manifest, DataPackage.parseRecords(records.decodeToString(), manifest.records), LookupTables.from(lookups))
        }.getOrNull() ?: return null

        // Populate the cache under the current identity. Non-fatal: a write failure must not
        // discard an already-valid dataset.
        runCatching { cache?.write(DatasetCodec.encode(dataset, identity, lookups)) }
        return dataset
    }
}
