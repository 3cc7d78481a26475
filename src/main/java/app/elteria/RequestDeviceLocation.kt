/*
 * Moves locationState through Idle, Locating, PermissionDenied, Available or Failed, depending on
 * provider, settings and permission.
 */
package app.elteria

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.elteria.data.location.LocationState
import app.elteria.data.settings.AppSettings

/**
 * 注册权限结果回调，并在开启自动定位且已授权时获取当前位置，结果写回 locationState。
 * 权限结果回调每次都会让 locationAttempt 自增。
 */
internal suspend fun requestDeviceLocation(
    environment: AppEnvironment,
    locationState: MutableState<LocationState>,
    locationAttempt: MutableIntState,
    settings: MutableState<AppSettings>,
) {
    val provider = environment.locationProvider
    // Without a provider no permission callback is registered.
    if (provider == null) {
        locationState.value = LocationState.PermissionDenied
        return
    }
    // Registered before the settings and permission checks, so the callback exists even when the
    // function returns early.
    provider.onPermissionResult = { granted ->
        locationState.value =
            if (granted) LocationState.Locating else LocationState.PermissionDenied
        locationAttempt.intValue = locationAttempt.intValue + 1
    }
    if (!settings.value.useAutoLocation) {
        locationState.value = LocationState.Idle
        return
    }
    if (!provider.hasPermission()) {
        locationState.value = LocationState.PermissionDenied
        return
    }
    locationState.value = LocationState.Locating
    // runCatching turns an exception into null, so a thrown error and a null location both end in
    // Failed.
    val location = runCatching { provider.currentLocation() }.getOrNull()
    locationState.value =
        if (location != null) LocationState.Available(location)
        else LocationState.Failed("未能获取位置")
}
