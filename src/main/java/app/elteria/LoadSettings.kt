/*
 * Replaces the settings state with stored settings, or with a default AppSettings when loading
 * fails.
 */
package app.elteria

import androidx.compose.runtime.MutableState
import app.elteria.data.settings.AppSettings
import app.elteria.data.settings.SettingsStore

internal suspend fun loadSettings(
    store: SettingsStore,
    settings: MutableState<AppSettings>,
) {
    // Any Throwable from load yields defaults instead of propagating.
    val loaded = try {
        store.load()
    } catch (_: Throwable) {
        AppSettings()
    }
    settings.value = loaded
}
