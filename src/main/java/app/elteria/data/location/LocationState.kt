package app.elteria.data.location

/**
 * 定位状态。
 */
sealed interface LocationState {
    /** 空闲：等待用户触发。 */
    data object Idle : LocationState

    /** 正在请求权限 / 坐标。 */
    data object Locating : LocationState

    /** 已拿到位置。 */
    data class Available(val location: DeviceLocation) : LocationState

    /** 系统层拒绝权限。 */
    data object PermissionDenied : LocationState

    /** 其他故障。 */
    data class Failed(val reason: String) : LocationState
}
