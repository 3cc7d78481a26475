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
    // verifying becomes true once p reaches 1f, which marks the download complete.
    val outcome = installer.downloadAndInstall(manifest) { p ->
        appUpdate.value = appUpdate.value.copy(progress = p, verifying = p >= 1f)
    }
    // verifying ends false here whatever progress reported; outcome holds the final result.
    appUpdate.value = appUpdate.value.copy(installing = false, verifying = false, outcome = outcome)
}
