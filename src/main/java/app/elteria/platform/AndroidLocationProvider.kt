/*
 * Supplies the device position and a place name through the platform LocationManager and Geocoder.
 * currentLocation first checks coarse-location permission. It then takes the first cached fix
 * found by walking PROVIDERS in order. Only when none exists does it request one live update,
 * bounded by FIX_TIMEOUT_MS. A missing permission, service or fix yields null. Permission requests
 * go through a launcher registered at construction, which must happen before the activity is
 * STARTED; its result is forwarded to onPermissionResult. placeName runs the blocking Geocoder
 * lookup on the IO dispatcher.
 */
package app.elteria.platform

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.Geocoder
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import app.elteria.data.location.DeviceLocation
import app.elteria.data.location.LocationProvider
import app.elteria.domain.LatLon
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * [LocationProvider] 的真机定位实现，只走系统 [android.location.LocationManager]。
 *
 * **权限回调**：运行期定位授权是系统异步弹框结果，须由 activity 注册
 * ActivityResultLauncher —— 本类自注册并把结果派遣给 [onPermissionResult]，和 [requestPermission]
 * 在同一类里。
 *
 * @property activity ComponentActivity 宿主（注册定位权限请求）。
 */
class AndroidLocationProvider(private val activity: ComponentActivity) : LocationProvider {

    /**
     * The launcher callback reads this property each time a result arrives, so a hook assigned
     * after construction still receives it.
     */
    override var onPermissionResult: (Boolean) -> Unit = { /* 初始空钩，调用点 no-op 是预期路径 */ }

    private val launcher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            onPermissionResult(granted)
        }

    /**
     * Only the coarse permission is checked, the same one requestPermission asks for, so granting
     * it is enough for currentLocation to proceed.
     */
    override suspend fun hasPermission(): Boolean =
        activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    override fun requestPermission() {
        // 只申请粗定位
        launcher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    override suspend fun currentLocation(): DeviceLocation? {
        if (!hasPermission()) return null
        val lm = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return null
        // A cached fix returns at once; awaitFix runs only when no provider is enabled with a
        // cached location.
        val fix = lastKnown(lm) ?: awaitFix(lm) ?: return null
        return DeviceLocation(LatLon(fix.latitude, fix.longitude))
    }

    /** 按 [PROVIDERS] 顺序取第一笔 provider 缓存的最近定位，无则 null。 */
    @SuppressLint("MissingPermission") // 上游 currentLocation 已 hasPermission() 把关
    private fun lastKnown(lm: LocationManager): Location? {
        for (p in PROVIDERS) {
            // An exception for one provider becomes null here, so the loop moves on to the next
            // provider instead of failing the whole lookup.
            val loc = runCatching {
                if (lm.isProviderEnabled(p)) lm.getLastKnownLocation(p) else null
            }.getOrNull()
            if (loc != null) return loc
        }
        return null
    }

    /**
     * 缓存无定位时对首个可用 provider（network → gps → passive）发起一次定位。
     * 整个等待由 [FIX_TIMEOUT_MS] 的 [kotlinx.coroutines.withTimeoutOrNull] 收敛 —— 超时即返 null。
     */
    @SuppressLint("MissingPermission") // 上游 currentLocation 已 hasPermission() 把关
    private suspend fun awaitFix(lm: LocationManager): Location? =
        withTimeoutOrNull(FIX_TIMEOUT_MS) {
            suspendCancellableCoroutine { cont ->
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        // The listener unregisters on its first fix, so exactly one update is
                        // consumed; the isActive check skips resuming a continuation already
                        // cancelled by the timeout.
                        runCatching { lm.removeUpdates(this) }
                        if (cont.isActive) cont.resume(location)
                    }

                    @Deprecated("API < 30 的回调签名")
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                    }

                    override fun onProviderEnabled(provider: String) {}
                    override fun onProviderDisabled(provider: String) {}
                }
                // any stops at the first provider whose registration succeeds, so at most one
                // provider is listened to; a throwing request counts as false and the next is
                // tried.
                val started = PROVIDERS.any { p ->
                    runCatching {
                        if (lm.isProviderEnabled(p)) {
                            lm.requestLocationUpdates(p, 0L, 0f, listener, Looper.getMainLooper())
                            true
                        } else {
                            false
                        }
                    }.getOrDefault(false)
                }
                // With no provider enabled, resolve to null immediately instead of waiting out the
                // full 8,000 ms timeout.
                if (!started) {
                    cont.resume(null)
                    return@suspendCancellableCoroutine
                }
                // When withTimeoutOrNull cancels after FIX_TIMEOUT_MS, this handler unregisters
                // the listener so updates stop.
                cont.invokeOnCancellation { runCatching { lm.removeUpdates(listener) } }
            }
        }

    @Suppress("DEPRECATION") // Geocoder.getFromLocation(lat,lon,1) 同步阻塞调用，已包 IO 调度器
    override suspend fun placeName(position: LatLon, languageTag: String): String? =
        withContext(Dispatchers.IO) {
            // Any geocoder exception becomes null, and the takeIf below also turns a blank name
            // into null.
            runCatching {
                val g = Geocoder(activity, Locale.forLanguageTag(languageTag))
                val addr = g.getFromLocation(position.latitude, position.longitude, 1)
                    ?.firstOrNull() ?: return@runCatching null
                // Picks the most specific area present, e.g. an address without locality but with
                // subAdminArea yields subAdminArea.
                addr.locality ?: addr.subAdminArea ?: addr.adminArea ?: addr.countryName
            }.getOrNull()?.takeIf { it.isNotBlank() }
        }

    private companion object {
        /** 优先级：网络 → GPS → 被动。 */
        val PROVIDERS = listOf(
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        )

        /** 发起定位的最长等待（ms）；超时返 null。 */
        const val FIX_TIMEOUT_MS: Long = 8_000L
    }
}
