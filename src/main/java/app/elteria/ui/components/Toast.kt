/*
 * Shows a ToastState's text in a rounded, themed box that fades and slides in, then hides it after
 * a fixed delay. ToastHost reads text, visible and token from the state. Each show bumps token,
 * which restarts the timer so it counts from the latest message. rememberToastState keeps one
 * state across recompositions.
 */
package app.elteria.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.elteria.ui.theme.Ink
import kotlinx.coroutines.delay

private const val TOAST_VISIBLE_MS = 1800L

@Composable
fun rememberToastState(): ToastState = remember { ToastState() }

/** Transient notification that hides itself after [TOAST_VISIBLE_MS]. */
@Composable
fun ToastHost(state: ToastState, modifier: Modifier = Modifier) {
    // Keying on token rather than visible means a show during a visible toast cancels the running
    // wait and starts a fresh 1800 ms one; the visible check skips the timer when the state has
    // never been shown.
    LaunchedEffect(state.token) {
        if (state.visible) {
            delay(TOAST_VISIBLE_MS)
            state.dismiss()
        }
    }
    // The toast enters from a third of its height below, so a 36 px tall toast rises 12 px over
    // 180 ms; exit only fades, over 140 ms.
    AnimatedVisibility(
        visible = state.visible,
        modifier = modifier,
        enter = fadeIn(tween(180)) + slideInVertically(tween(180)) { it / 3 },
        exit = fadeOut(tween(140)),
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Ink.toast)
                .border(1.dp, Ink.line, RoundedCornerShape(12.dp))
                .padding(horizontal = 16.dp, vertical = 10.dp),
        ) {
            Text(
                text = state.text,
                color = Ink.text,
                fontSize = 12.5.sp,
            )
        }
    }
}
