package app.elteria

import app.elteria.data.location.LocationProvider
import app.elteria.data.ota.AppInstaller
import app.elteria.data.ota.OtaSource
import app.elteria.ui.i18n.AppLanguage

/**
 * Market, clock and platform hooks. epochSeconds is a function rather than a value, so the clock
 * is supplied and read at each use. Nullable hooks default to null. Self-update defaults off while
 * the update card defaults shown.
 */
data class AppEnvironment(
    val marketId: String,
    /** Phone-local offset from UTC, in minutes. */
    val localOffsetMinutes: Int,
    val epochSeconds: () -> Long,
    /** The OS locale. */
    val systemLanguage: AppLanguage = AppLanguage.ZH_CN,
    /** Platform location source. */
    val locationProvider: LocationProvider? = null,
    /** OTA metadata client. */
    val otaSource: OtaSource? = null,
    /** The installed app's versionCode. */
    val appVersionCode: Int = 1,
    /** User-facing version label. */
    val appVersionName: String = "1.0.0",
    /** Installed app package name. */
    val appPackageName: String = "app.elteria",
    /** Platform installer hook. */
    val appInstaller: AppInstaller? = null,
    /** Switch for downloading and installing a newer app version. */
    val selfUpdateEnabled: Boolean = false,
    /** Whether the app update card is shown. */
    val showsAppUpdateCard: Boolean = true,
)
