/*
 * Saves updated settings to the store, discarding any failure the save throws.
 */
package app.elteria

import app.elteria.data.settings.AppSettings
import app.elteria.data.settings.SettingsStore

internal suspend fun persistSettings(settingsStore: SettingsStore, updated: AppSettings) {
    runCatching { settingsStore.save(updated) }
}
