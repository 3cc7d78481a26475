/*
 * Shows the Identify tab, which lists stations matching the tuner's committed frequency and
 * tolerance at the given moment. It reads the committed frequency and tolerance from the
 * TunerModel and passes them to dataset.identify to build the result rows. A debounced effect
 * calls model.commit() once dragging settles, so results update only after commit. When there are
 * no rows to show, one note explains why: load error, data still loading, live filter, or no
 * record within tolerance. One toast state serves the live toggle, the tuner panel and the host
 * drawn over the list.
 */
package app.elteria.ui.identify

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.elteria.data.StationDataset
import app.elteria.data.StationMatch
import app.elteria.data.settings.DistanceUnit
import app.elteria.domain.LatLon
import app.elteria.domain.UtcMoment
import app.elteria.ui.components.MiniToggle
import app.elteria.ui.components.NoteBox
import app.elteria.ui.components.ResultCard
import app.elteria.ui.components.SectionLabel
import app.elteria.ui.components.ToastHost
import app.elteria.ui.components.rememberToastState
import app.elteria.ui.i18n.AppLanguage
import app.elteria.ui.i18n.StringTable
import app.elteria.ui.i18n.fill
import app.elteria.ui.theme.Dimens
import app.elteria.ui.theme.Ink
import app.elteria.ui.theme.monoFamily

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/**
 * Fixed item keys share the LazyColumn key space with the result rows' station ids, so none may
 * equal a station id; duplicate keys in one lazy list throw at runtime.
 */
private const val KEY_HEADER = "header"
private const val KEY_TUNER = "tuner"
private const val KEY_RESULTS_HEADER = "results-header"
private const val KEY_EMPTY = "empty"
private const val KEY_FOOTER = "footer"

/**
 * Identify tab. Header, tuner, results and footer scroll together as one list; a missing dataset
 * or a load error shows a note instead of the results.
 */
@Suppress("LongParameterList")
@Composable
fun IdentifyScreen(
    strings: StringTable,
    model: TunerModel,
    dataset: StationDataset?,
    dataVersion: String,
    loadError: String?,
    moment: UtcMoment,
    language: AppLanguage,
    market: String,
    distanceUnit: DistanceUnit,
    origin: LatLon?,
    liveOnly: Boolean,
    onLiveOnlyChange: (Boolean) -> Unit,
    @Suppress("UNUSED_PARAMETER") onToast: (String) -> Unit,
    onOpenDetail: (StationMatch) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Owned here and handed to TunerPanel (as toast::show), to the live toggle and to ToastHost,
    // so all toasts on this tab appear in the one host.
    val toast = rememberToastState()
    val listState = rememberLazyListState()
    // Remembered against the callback, toast state and strings so MiniToggle gets the same lambda
    // across recompositions until one of these changes.
    val toggleLive: (Boolean) -> Unit = remember(onLiveOnlyChange, toast, strings) {
        {
            onLiveOnlyChange(it)
            // The toast text follows the new value, not the old one: switching on shows
            // toastLiveOn.
            toast.show(if (it) strings.toastLiveOn else strings.toastLiveOff)
        }
    }

    // Commit the dial position shortly after dragging stops.
    LaunchedEffect(model) {
        // snapshotFlow emits whenever the token changes, and collectLatest cancels a pending delay
        // on each new emission. commit() therefore runs only after the token has stayed unchanged
        // for the full debounce time. The effect restarts if a different model instance is passed.
        snapshotFlow { model.dragCommitToken }
            .collectLatest { delay(TunerModel.DRAG_COMMIT_DEBOUNCE_MS); model.commit() }
    }

    val committedFreqKhz = model.committedFreqKhz
    val toleranceKhz = model.toleranceKhz

    // Set + count derive only from the committed dial position / tolerance / live flag / `moment`
    // (and the list's distances from origin), not from preference inputs such as language or market.
    val results = remember(dataset, committedFreqKhz, toleranceKhz, liveOnly, moment, origin) {
        dataset?.identify(committedFreqKhz, toleranceKhz.toDouble(), moment, origin, liveOnly) ?: emptyList()
    }
    // Counts every match with the live filter off and no row limit; it is used only to choose the
    // empty-state message when the live filter has removed every row.
    val totalAll = remember(dataset, committedFreqKhz, toleranceKhz, moment) {
        dataset?.identify(committedFreqKhz, toleranceKhz.toDouble(), moment, origin, false, Int.MAX_VALUE)?.size ?: 0
    }

    Box(modifier = modifier.fillMaxSize().background(Ink.bg), contentAlignment = Alignment.TopStart) {
        // The whole tab scrolls as one continuous list — header + tuner + results all scroll together.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(start = Dimens.pagePadding, end = Dimens.pagePadding, bottom = Dimens.listBottomPadding),
            verticalArrangement = Arrangement.spacedBy(Dimens.listRowGap),
        ) {
            item(key = KEY_HEADER) {
                Column(modifier = Modifier.padding(top = 10.dp)) {
                    Text(
                        strings.identifyTitle,
                        color = Ink.text,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp,
                    )
                    Text(
                        fill(strings.identifySubtitle, "t" to moment.hhMm),
                        modifier = Modifier.padding(top = 3.dp),
                        color = Ink.muted,
                        fontSize = 12.5.sp,
                    )
                }
            }
            item(key = KEY_TUNER) { TunerPanel(model, strings, toast::show, Modifier.padding(top = 4.dp)) }
            item(key = KEY_RESULTS_HEADER) {
                Row(modifier = Modifier.fillMaxWidth().padding(top = 9.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    SectionLabel(strings.matchHeader, modifier = Modifier.weight(1f))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                        Text(strings.liveOnlyLabel, color = Ink.dim, fontSize = 11.sp)
                        MiniToggle(liveOnly, toggleLive, strings.liveOnlyLabel)
                    }
                }
            }
            // Rows appear only when nothing failed, data is loaded and at least one match remains;
            // otherwise a single note item takes their place, so the footer always follows one or
            // the other.
            if (loadError == null && dataset != null && results.isNotEmpty()) {
                // Rows are keyed by station id.
                items(results, key = { it.station.id }) { match ->
                    val onOpen = remember(onOpenDetail, match) { { onOpenDetail(match) } }
                    ResultCard(
                        match,
                        dataset.lookups,
                        strings,
                        language,
                        market,
                        toleranceKhz.toDouble(),
                        distanceUnit,
                        moment,
                        onOpen,
                    )
                }
            } else {
                item(key = KEY_EMPTY) {
                    NoteBox(
                        text = when {
                            loadError != null -> strings.loadDataFailed + "：" + loadError
                            dataset == null -> strings.loadingData
                            liveOnly && totalAll > 0 -> strings.emptyLiveOnly
                            // A zero tolerance gets its own exact-match wording, since there is no
                            // range to insert.
                            toleranceKhz == 0 -> strings.emptyNoRecordExact
                            else -> fill(strings.emptyNoRecord, "tol" to toleranceKhz)
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // The data version line is always the last list item, so it scrolls with the content.
            item(key = KEY_FOOTER) {
                Text(
                    "${strings.dataVersionLabel} $dataVersion",
                    modifier = Modifier.padding(top = 9.dp),
                    color = Ink.dim,
                    fontSize = 11.sp,
                    fontFamily = monoFamily,
                )
            }
        }
        // ToastHost comes after the LazyColumn in the Box, so it is drawn above the list, aligned
        // to the bottom centre.
        ToastHost(state = toast, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 104.dp))
    }
}
