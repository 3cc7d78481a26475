/*
 * Publishes the current epoch seconds into shared Compose state once per minute, aligned to minute
 * boundaries.
 */
package app.elteria

import androidx.compose.runtime.MutableLongState
import app.elteria.domain.UtcCalendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class MinuteClockTicker(
    private val environment: AppEnvironment,
    private val nowSeconds: MutableLongState,
) {
    // Refreshes the current time, then sleeps until the next minute boundary.
    suspend operator fun invoke(scope: CoroutineScope) {
        while (true) {
            val now = environment.epochSeconds()
            nowSeconds.longValue = now
            // The loop has no exit of its own, so cancelling the coroutine while it waits here is
            // what ends it.
            delay(UtcCalendar.millisToNextMinute(now))
        }
    }
}
