package app.elteria.ui.settings

import app.elteria.data.ota.AppInstallOutcome
import app.elteria.data.ota.AppUpdateCheck

/**
 * State of the app's own update check and install.
 */
data class AppUpdateUiState(
    val checking: Boolean = false,
    val check: AppUpdateCheck? = null,
    val installing: Boolean = false,
    val verifying: Boolean = false,
    /** -1 when no progress is known. */
    val progress: Float = -1f,
    val outcome: AppInstallOutcome? = null,
)
