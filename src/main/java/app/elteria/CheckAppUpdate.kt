/*
 * Runs an app update check away from the calling thread and records the result in shared update UI
 * state.
 */
package app.elteria

import androidx.compose.runtime.MutableState
import app.elteria.data.ota.AppUpdater
import app.elteria.data.ota.OtaSource
import app.elteria.ui.settings.AppUpdateUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkAppUpdate(
    source: OtaSource,
    environment: AppEnvironment,
    appUpdate: MutableState<AppUpdateUiState>,
) {
    // The check runs on Dispatchers.Default, and the function resumes on the caller's context
    // before writing state.
    val check = withContext(Dispatchers.Default) {
        AppUpdater(
            source = source,
            appVersionCode = environment.appVersionCode,
            appPackageName = environment.appPackageName,
        ).check()
    }
    // copy keeps the other update fields and only clears checking and stores the check.
    appUpdate.value = appUpdate.value.copy(checking = false, check = check)
}
