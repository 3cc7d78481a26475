/*
 * Stand-in for androidx.activity.compose (androidx.activity is not served to these machines).
 * Android's view system and renderer are the host's part: setContent hands the composable to the
 * activity, and whoever shows the activity (the start launcher, a test) composes it with Compose
 * for desktop. BackHandler registers with that activity, so that system Back reaches the
 * innermost enabled handler, else the activity's own Back.
 */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

private val LocalComponentActivity = staticCompositionLocalOf<ComponentActivity?> { null }

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    this.content = { CompositionLocalProvider(LocalComponentActivity provides this) { content() } }
}

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalComponentActivity.current
    val callback = remember { ComponentActivity.BackCallback(enabled, onBack) }
    SideEffect {
        callback.enabled = enabled
        callback.onBack = onBack
    }
    DisposableEffect(activity, callback) {
        activity?.backCallbacks?.add(callback)
        onDispose { activity?.backCallbacks?.remove(callback) }
    }
}
