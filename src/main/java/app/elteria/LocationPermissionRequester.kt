/*
 * Requests location permission when the Nearby tab is shown, but only once per asked flag, and
 * only if a location provider exists and auto location is enabled.
 */
package app.elteria

import androidx.compose.runtime.MutableState
import app.elteria.data.settings.AppSettings
import app.elteria.ui.shell.AppTab
import kotlinx.coroutines.CoroutineScope

internal class LocationPermissionRequester(
    private val environment: AppEnvironment,
    private val currentTabState: MutableState<AppTab>,
    private val askedLocationPermissionState: MutableState<Boolean>,
    private val settingsState: MutableState<AppSettings>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (currentTabState.value != AppTab.NEARBY ||
            askedLocationPermissionState.value
        ) {
            return
        }
        // The flag is set before the provider and settings checks, so a missing provider or
        // disabled auto location still counts as asked.
        askedLocationPermissionState.value = true
        val provider = environment.locationProvider ?: return
        if (!settingsState.value.useAutoLocation) return
        if (!provider.hasPermission()) provider.requestPermission()
    }
}
