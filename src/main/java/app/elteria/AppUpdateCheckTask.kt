/*
 * Builds an AppUpdater from the OTA source, the app's version code and its package name, and
 * returns what that updater's check reports.
 */
package app.elteria

import app.elteria.data.ota.AppUpdateCheck
import app.elteria.data.ota.AppUpdater
import app.elteria.data.ota.OtaSource
import kotlinx.coroutines.CoroutineScope

internal class AppUpdateCheckTask(
    private val source: OtaSource,
    private val environment: AppEnvironment,
) {
    /**
     * A fresh AppUpdater is built on every call.
     */
    suspend operator fun invoke(scope: CoroutineScope): AppUpdateCheck =
        AppUpdater(
            source,
            environment.appVersionCode,
            environment.appPackageName,
        ).check()
}
