/*
 * Persists AppSettings as four keys in a private SharedPreferences file, reading and writing on
 * the IO dispatcher. Missing keys fall back to a null language, a tolerance of 10 passed through
 * AppSettings.sanitize, the unit DistanceUnit.fromName gives for an empty name, and auto location
 * on. save stores the unit by its enum name, which load maps back through fromName.
 */
package app.elteria.platform

import android.content.Context
import android.content.SharedPreferences
import app.elteria.data.settings.AppSettings
import app.elteria.data.settings.DistanceUnit
import app.elteria.data.settings.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 设置的 SharedPreferences 持久化，使用应用上下文。
 *
 * 读写经 IO 调度器；读出的容差值经 [AppSettings.sanitize] 校正。
 */
class SharedPrefsSettingsStore(context: Context) : SettingsStore {

    /**
     * Taking applicationContext keeps the store from holding a shorter-lived context.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("elteria-settings", Context.MODE_PRIVATE)

    override suspend fun load(): AppSettings = withContext(Dispatchers.IO) {
        AppSettings(
            languageTag = prefs.getString(KEY_LANGUAGE, null),
            defaultToleranceKhz = AppSettings.sanitize(prefs.getInt(KEY_TOLERANCE, 10)),
            distanceUnit = DistanceUnit.fromName(prefs.getString(KEY_DISTANCE_UNIT, null).orEmpty()),
            useAutoLocation = prefs.getBoolean(KEY_AUTO_LOCATION, true),
        )
    }

    override suspend fun save(settings: AppSettings) = withContext(Dispatchers.IO) {
        // apply updates memory at once but writes to disk asynchronously, so save returns before
        // persistence finishes and reports no disk errors.
        prefs.edit()
            .putString(KEY_LANGUAGE, settings.languageTag)
            .putInt(KEY_TOLERANCE, settings.defaultToleranceKhz)
            .putString(KEY_DISTANCE_UNIT, settings.distanceUnit.name)
            .putBoolean(KEY_AUTO_LOCATION, settings.useAutoLocation)
            .apply()
        Unit
    }

    /**
     * These strings are the stored keys, so renaming one makes previously saved values unreadable
     * and they fall back to defaults.
     */
    private companion object {
        const val KEY_LANGUAGE = "language_tag"
        const val KEY_TOLERANCE = "default_tolerance_khz"
        const val KEY_DISTANCE_UNIT = "distance_unit"
        const val KEY_AUTO_LOCATION = "use_auto_location"
    }
}
