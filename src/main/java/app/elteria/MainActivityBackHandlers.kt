package app.elteria

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

// Forwards back presses to the given callback while enabled.
internal val mainActivityBackHandler: @Composable (Boolean, () -> Unit) -> Unit = { enabled, onBack ->
    BackHandler(enabled) { onBack() }
}

// Back handler that ignores back presses.
internal val noBackHandler: @Composable (Boolean, () -> Unit) -> Unit = { _, _ -> }
