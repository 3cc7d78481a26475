package app.elteria

import androidx.compose.runtime.MutableState
import app.elteria.data.ota.AppInstaller
import app.elteria.model.AppManifest
import app.elteria.ui.settings.AppUpdateUiState

internal suspend fun installAppUpdate(
    installer: AppInstaller,
    manifest: AppManifest,
    appUpdate: MutableState<AppUpdateUiState>,
) {
    // installed becomes true once p reaches 1f, which marks the download complete.
    val outcome = installer.downloadAndInstall(manifest) { p ->
        appUpdate.value = appUpdate.value.copy(progress = p, installed = p >= 1f)
    }
    // installed ends false here whatever progress reported; outcome holds the final result.
    appUpdate.value = appUpdate.value.copy(downloading = false, installed = false, outcome = outcome)
}
