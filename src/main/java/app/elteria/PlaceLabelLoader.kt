/*
 * Looks up a place name for the device origin using the app language's tag and stores it in the
 * shared label state.
 */
package app.elteria

import androidx.compose.runtime.MutableState
import app.elteria.domain.LatLon
import app.elteria.ui.i18n.AppLanguage
import kotlinx.coroutines.CoroutineScope

internal class PlaceLabelLoader(
    private val deviceOrigin: LatLon?,
    private val environment: AppEnvironment,
    private val language: AppLanguage,
    private val placeLabelState: MutableState<String?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val origin = deviceOrigin ?: return
        val provider = environment.locationProvider ?: return
        val label = provider.placeName(origin, language.tag)
        // Null or blank names are dropped, so the previous label stays, as it also does when
        // origin or provider is missing.
        if (!label.isNullOrBlank()) {
            placeLabelState.value = label
        }
    }
}
