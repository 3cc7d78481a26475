/*
 * Reloads the station dataset by calling PackageLoader.load again, the same call
 * PackageStationDatasetLoader makes.
 */
package app.elteria

import app.elteria.data.PackageLoader
import app.elteria.data.StationDataset
import kotlinx.coroutines.CoroutineScope

internal class PackageStationDatasetReloader(
    private val loader: PackageLoader,
) {
    suspend operator fun invoke(scope: CoroutineScope): StationDataset =
        loader.load()
}
