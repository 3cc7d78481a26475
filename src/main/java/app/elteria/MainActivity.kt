/*
 * Builds the file-backed package store, dataset cache, settings, location, OTA and installer
 * objects, then loads the station dataset off the main thread before any Compose content is shown.
 * onCreate starts a coroutine on MainScope that runs PackageLoader.load on Dispatchers.Default and
 * turns the result or thrown error into a Bootstrap. It then pads the wait up to SPLASH_MIN_MS
 * measured from t0, and only then calls setContent with App. onDestroy cancels that scope, so
 * setContent is not reached once the activity is destroyed.
 */
package app.elteria

import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.remember

import app.elteria.data.PackageLoader
import app.elteria.data.StationDataset
import app.elteria.domain.DataVersionSummary
import app.elteria.generated.resources.Res
import app.elteria.platform.AndroidAppInstaller
import app.elteria.platform.AndroidKtorOtaSource
import app.elteria.platform.AndroidLocationProvider
import app.elteria.platform.FileDatasetCache
import app.elteria.platform.FilePackageStore
import app.elteria.platform.SharedPrefsSettingsStore
import app.elteria.ui.i18n.AppLanguage

import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 渲染前在后台装载数据包，启动屏至少停留 SPLASH_MIN_MS 后再进入 App。
 */
class MainActivity : ComponentActivity() {

    // 随 Activity 销毁而取消的协程作用域。
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 开启边到边显示。
        enableEdgeToEdge()
        // marketId picks the default language passed to AppLanguage.fromTag: ZH_CN when it is
        // "cn", EN otherwise.
        val marketId = getString(R.string.market_id)
        val store = FilePackageStore(filesDir)
        val cache = FileDatasetCache(filesDir)
        val settings = SharedPrefsSettingsStore(this)
        val locationProvider = AndroidLocationProvider(this)
        val otaSource = AndroidKtorOtaSource()
        val appInstaller = AndroidAppInstaller(this, otaSource)
        val appSelfUpdateEnabled = resources.getBoolean(R.bool.app_self_update_enabled)
        // A null versionName becomes an empty string, while any exception from getPackageInfo
        // yields "1.0.0".
        val appVersionName = runCatching {
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        }.getOrElse { "1.0.0" }
        // 整数版本号取自 versionCode，读取失败时为 1。
        val appVersionCode = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                // From API 28 the long code is narrowed with toInt, which keeps only its low 32
                // bits.
                packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
            else @Suppress("DEPRECATION") packageManager.getPackageInfo(packageName, 0).versionCode
        }.getOrDefault(1)
        val appLanguage = AppLanguage.fromTag(
            Locale.getDefault().toLanguageTag(),
            if (marketId == "cn") AppLanguage.ZH_CN else AppLanguage.EN,
        )
        // getOffset includes daylight saving at the current instant; for UTC+8 it returns
        // 28_800_000 ms, and dividing by 60_000 gives 480 minutes. It is read once here and not
        // refreshed later.
        val tzOffsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000
        // 内置版本号与内置数据包均从 Compose 资源读取。
        val loader = PackageLoader(
            store = store,
            bundledVersion = { DataVersionSummary.parse(Res.readBytes("files/data-version.txt").decodeToString())?.dataVersion },
            bundledZip = { Res.readBytes("files/elteria-data.zip") },
            cache = cache,
        )
        // elapsedRealtime is monotonic, so the load time and the splash wait are not affected by
        // wall-clock changes.
        val t0 = SystemClock.elapsedRealtime()
        scope.launch {
            // Parsing runs on Default, and the coroutine resumes on the main thread that MainScope
            // uses before setContent.
            val outcome = withContext(Dispatchers.Default) {
                try {
                    Bootstrap(loader.load(), null)
                } catch (e: Throwable) {
                    // 捕获全部 Throwable，保证装载失败时 error 非空。
                    Bootstrap(null, e.message ?: (e::class.simpleName ?: "未知错误"))
                }
            }
            Log.i("ElteRia", "数据装载 ${SystemClock.elapsedRealtime() - t0} ms（${if (outcome.dataset != null) "成功" else "失败"}，含解析缓存判定）")
            // The minimum stay includes the load time. A 250 ms load leaves 450 ms to wait, while
            // a 900 ms load gives -200 and no delay.
            val remaining = SPLASH_MIN_MS - (SystemClock.elapsedRealtime() - t0)
            if (remaining > 0) delay(remaining)
            setContent {
                // Exactly one of initialDataset and initialLoadError is non-null. The remembered
                // epochSeconds lambda reads the clock on every call and truncates to whole
                // seconds.
                App(
                    environment = AppEnvironment(
                        marketId = marketId,
                        localOffsetMinutes = tzOffsetMinutes,
                        epochSeconds = remember { { System.currentTimeMillis() / 1000 } },
                        systemLanguage = appLanguage,
                        locationProvider = locationProvider,
                        otaSource = otaSource,
                        appVersionCode = appVersionCode,
                        appVersionName = appVersionName,
                        appPackageName = packageName,
                        appInstaller = appInstaller,
                        selfUpdateEnabled = appSelfUpdateEnabled,
                    ),
                    packageStore = store,
                    settingsStore = settings,
                    backHandler = mainActivityBackHandler,
                    initialDataset = outcome.dataset,
                    initialLoadError = outcome.error,
                    datasetCache = FileDatasetCache(filesDir),
                )
            }
        }
    }

    override fun onDestroy() {
        // Cancelling here also cancels a pending delay or withContext, so the launched block stops
        // before building the UI.
        scope.cancel()
        super.onDestroy()
    }

    // 后台装载结果：成功时带数据集，失败时带错误信息。
    private data class Bootstrap(val dataset: StationDataset?, val error: String?)

    private companion object {
        // 启动屏最短停留时长（ms）。
        const val SPLASH_MIN_MS = 700L
    }
}
