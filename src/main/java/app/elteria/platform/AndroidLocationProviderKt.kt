@file:JvmName("AndroidLocationProviderKt")

package app.elteria.platform

import android.os.Build

/** 本平台实现所需的最低 Android API 级别。 */
private const val minApiGuard = Build.VERSION_CODES.P
