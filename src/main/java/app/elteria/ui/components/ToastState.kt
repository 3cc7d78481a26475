package app.elteria.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Single-slot toast: showing a new message replaces the current one and
 * restarts the dismissal timer (keyed off [token]). */
class ToastState {
    var text by mutableStateOf("")
        private set
    var visible by mutableStateOf(false)
        private set
    var token by mutableIntStateOf(0)
        private set

    fun show(message: String) {
        text = message
        visible = true
        // Bumped even for a repeated message, so ToastHost restarts its timer.
        token++
    }

    fun dismiss() {
        // text is kept so the fade-out still shows the last message.
        visible = false
    }
}
