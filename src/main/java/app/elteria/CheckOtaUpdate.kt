/*
 * Reads the loaded dataset's data version, passes it with the app version to checkAndUpdate, and
 * publishes the outcome through Compose state.
 */
package app.elteria

import androidx.compose.runtime.MutableState
import app.elteria.data.PackageStore
import app.elteria.data.StationDataset
import app.elteria.data.ota.OtaResult
import app.elteria.data.ota.OtaSource

/**
 * 以当前应用版本与数据版本检查数据包更新，结果写入 updateState，并清除 checking 标志。
 */
internal suspend fun checkOtaUpdate(
    store: PackageStore,
    source: OtaSource,
    environment: AppEnvironment,
    dataset: MutableState<StationDataset?>,
    updateState: MutableState<OtaResult?>,
    checking: MutableState<Boolean>,
) {
    // currentDataVersion is null when no dataset is loaded or it has no manifest. If this call
    // throws, neither state below is written.
    val result = checkAndUpdate(
        store = store,
        source = source,
        appVersionCode = environment.appVersionCode,
        currentDataVersion = dataset.value?.manifest?.dataVersion,
    )
    // The result is stored before checking is cleared.
    updateState.value = result
    checking.value = false
}
