/*
 * Runs the app's startup steps in a fixed order and publishes each result through Compose
 * MutableState holders shared with the caller. It loads the station dataset unless one is already
 * present, then reads the bundled data version summary. With an OTA source and a loaded dataset,
 * it checks for a data update and reloads the dataset after one. Finally it checks for an app
 * update when self-update is enabled and an installer exists.
 */
package app.elteria

import androidx.compose.runtime.MutableState
import app.elteria.data.DatasetCacheStore
import app.elteria.data.PackageLoader
import app.elteria.data.PackageStore
import app.elteria.data.StationDataset
import app.elteria.data.ota.OtaResult
import app.elteria.data.ota.brief
import app.elteria.domain.DataVersionSummary
import app.elteria.ui.settings.AppUpdateUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startupTask(
    packageStore: PackageStore,
    datasetCache: DatasetCacheStore?,
    environment: AppEnvironment,
    datasetState: MutableState<StationDataset?>,
    loadErrorState: MutableState<String?>,
    bundledSummaryState: MutableState<DataVersionSummary?>,
    bundledReadFailedState: MutableState<Boolean>,
    updateState: MutableState<OtaResult?>,
    appUpdateState: MutableState<AppUpdateUiState>,
) {
    // One loader serves both the first load and the reload after an update; the bundled version
    // and bytes are passed to it as lambdas.
    val loader = PackageLoader(packageStore, { BundledDataVersionLoader()() }, { BundledDataBytesLoader()() }, datasetCache)
    // A dataset already loaded (the activity's splash load) is kept. A failed load leaves the
    // dataset null and records a short message, falling back to the exception class name and
    // then to fixed text.
    if (datasetState.value == null) runCatching { withContext(Dispatchers.Default) { PackageStationDatasetLoader(loader)(this) } }
        .onSuccess { datasetState.value = it; loadErrorState.value = null }
        .onFailure { loadErrorState.value = brief(it.message ?: it::class.simpleName ?: "未知错误") }
    // Runs whether or not the dataset loaded; a failure only sets the flag and leaves the summary
    // state as it was.
    runCatching { DataVersionSummary.parse(readBundledVersionText()) }
        .onSuccess { bundledSummaryState.value = it }
        .onFailure { bundledReadFailedState.value = true }

    // OTA checks need both a configured source and a loaded dataset.
    val source = environment.otaSource ?: return
    if (datasetState.value == null) return

    // The check receives the data version of the dataset in use.
    val result = checkAndUpdate(
        store = packageStore,
        source = source,
        appVersionCode = environment.appVersionCode,
        currentDataVersion = datasetState.value?.manifest?.dataVersion,
    )
    updateState.value = result

    // Only an Updated result triggers a reload; if the reload fails, the previous dataset stays.
    if (updateState.value is OtaResult.Updated) {
        runCatching { withContext(Dispatchers.Default) { PackageStationDatasetReloader(loader)(this) } }
            .onSuccess { datasetState.value = it }
    }

    if (!environment.selfUpdateEnabled || environment.appInstaller == null) return
    val current = appUpdateState.value
    val appCheck = withContext(Dispatchers.Default) { AppUpdateCheckTask(source, environment)(this) }
    // copy keeps the other app update fields and replaces only check.
    appUpdateState.value = current
        .copy(check = appCheck)
}
