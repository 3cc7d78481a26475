/*
 * Loads the station dataset by calling PackageLoader.load, the same call
 * PackageStationDatasetReloader makes.
 */
package app.elteria

import app.elteria.data.PackageLoader
import app.elteria.data.StationDataset
import kotlinx.coroutines.CoroutineScope

internal class PackageStationDatasetLoader(
    private val loader: PackageLoader,
) {
    suspend operator fun invoke(scope: CoroutineScope): StationDataset =
        loader.load()
}
