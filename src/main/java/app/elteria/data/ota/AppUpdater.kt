/*
 * Checks for an app update in a fixed order: fetch the manifest text from the injected source,
 * decode it, check required fields and package name, then compare versionCode with the running
 * app's. Each step returns early, so every call yields exactly one AppUpdateCheck.
 */
package app.elteria.data.ota

import app.elteria.model.AppManifest
import kotlinx.serialization.json.Json

/**
 * App 自检更新：拉清单、比 versionCode。
 *
 * versionCode 用整数比较，清单里的更大即视为有新版。
 */
class AppUpdater(
    private val source: OtaSource,
    private val appVersionCode: Int,
    private val appPackageName: String,
) {
    /**
     * ignoreUnknownKeys lets the manifest carry fields that AppManifest does not declare without
     * failing to decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun check(): AppUpdateCheck {
        val text = try {
            source.fetchText(MANIFEST_URL)
        } catch (e: Throwable) {
            return classify(e)
        }
        val manifest = try {
            json.decodeFromString(AppManifest.serializer(), text)
        } catch (e: Throwable) {
            return AppUpdateCheck.Failed("App 清单无法解析")
        }
        if (manifest.versionName.isEmpty() || manifest.url.isEmpty()) {
            return AppUpdateCheck.Failed("App 清单缺少 versionName 或 url")
        }
        // 一份指向别的应用的更新清单，不交给安装器
        if (manifest.packageName.isNotEmpty() && manifest.packageName != appPackageName) {
            return AppUpdateCheck.Failed(
                "清单里的包名（${manifest.packageName}）与本应用（$appPackageName）不一致",
            )
        }
        // Strictly greater: with appVersionCode 42, a manifest at 42 gives UpToDate and one at 43
        // gives Available.
        return if (manifest.versionCode > appVersionCode) AppUpdateCheck.Available(manifest)
        else AppUpdateCheck.UpToDate
    }

    /**
     * Only an OtaHttpException yields Failed with a reason; any other throwable, such as a
     * timeout, maps to Offline.
     */
    private fun classify(error: Throwable): AppUpdateCheck = when (error) {
        is OtaHttpException -> AppUpdateCheck.Failed(brief(error.message.orEmpty()))
        else -> AppUpdateCheck.Offline
    }

    companion object {
        /** App 更新的入口清单。 */
        const val MANIFEST_URL = "https://ota.updates.example/app/version.json"
    }
}
