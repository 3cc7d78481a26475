package app.elteria.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.elteria.domain.BANDS
import app.elteria.domain.Band
import app.elteria.domain.activeBandIndex

/**
 * Horizontal strip of band chips, one per entry in [BANDS].
 *
 * The chip of the band that contains the frequency from [freqProvider] is highlighted, and
 * whenever the active band changes the strip smooth-scrolls so that band sits in the
 * horizontal center. The label of each chip comes from [labelOf]; tapping a chip calls
 * [onBandClick] with its band.
 */
@Composable
fun BandStrip(
    freqProvider: () -> Double,
    labelOf: (Band) -> String,
    onBandClick: (Band) -> Unit,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    // Re‑evaluates only when the active band index changes,
    // not on every frequency change (otherwise the LazyRow would scroll per dial tick).
    val activeIndex by remember(freqProvider) { derivedStateOf { activeBandIndex(freqProvider()) } }

    // On a band change, smoothly center the active band; a negative index means no band is active.
    LaunchedEffect(activeIndex) {
        if (activeIndex >= 0) listState.animateScrollToItemCentered(activeIndex)
    }

    LazyRow(
        modifier = modifier,
        state = listState,
        contentPadding = PaddingValues(horizontal = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        items(BANDS.size) { i ->
            val band = BANDS[i]
            // When activeIndex is negative, no chip is highlighted.
            TuneChip(labelOf(band), i == activeIndex) { onBandClick(band) }
        }
    }
}

/**
 * Scrolls so the item at [index] is centered in the viewport, using the measured item size:
 * the scroll offset is `-(viewport - size) / 2`. If the item is not visible yet, it is first
 * scrolled into view so its size can be measured, then centered.
 */
private suspend fun LazyListState.animateScrollToItemCentered(index: Int) {
    val viewport = layoutInfo.viewportSize.width
    if (viewport <= 0) return // layout not measured yet; nothing to center against
    // The measured size is used because chip widths depend on their labels.
    val visible = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
    if (visible != null) {
        // A negative offset leaves room before the item, so half the free width ends up on each
        // side. For example, a viewport of 400 and a chip of 100 give an offset of -150, so the
        // chip spans 150 to 250.
        animateScrollToItem(index, -(viewport - visible.size) / 2)
    } else {
        // Item outside the visible range. Bring it into the visible set, then center it.
        scrollToItem(index)
        // The jump above is not animated and places the item at the start, where it can be
        // measured. If it is still not laid out, the strip stays at that position uncentered.
        val target = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index } ?: return
        animateScrollToItem(index, -(viewport - target.size) / 2)
    }
}
