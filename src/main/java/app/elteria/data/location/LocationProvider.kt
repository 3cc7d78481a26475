package app.elteria.data.location

import app.elteria.domain.LatLon

/**
 * 跨平台定位源。
 */
interface LocationProvider {
    /** 当前定位；无权限或拿不到定位时为 null。 */
    suspend fun currentLocation(): DeviceLocation?

    /** 当前是否已有定位权限（不触发弹窗）。 */
    suspend fun hasPermission(): Boolean

    /** 触发系统权限弹窗。结果经 [onPermissionResult] 回调。 */
    fun requestPermission()

    /** 反查地址名；失败返回 null。 */
    suspend fun placeName(position: LatLon, languageTag: String): String?

    /** 权限结果回调。 */
    var onPermissionResult: (Boolean) -> Unit
}
