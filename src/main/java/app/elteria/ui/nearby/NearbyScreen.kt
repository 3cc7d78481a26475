/*
 * Renders the nearby-stations page as one LazyColumn: it takes a position from the location state,
 * works out a cached list of matches and an on-air count, builds a subtitle, and then lays out a
 * header, notes, a section row with a live-only toggle, station rows and a truncation hint. The
 * screen keeps no state of its own beyond remembered values. Everything arrives as parameters, and
 * user actions go out through callbacks. The caller must store the value from onLiveOnlyChange and
 * pass it back as liveOnly, because the toggle only forwards the click.
 */
package app.elteria.ui.nearby

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.elteria.data.StationDataset
import app.elteria.data.StationMatch
import app.elteria.data.location.LocationState
import app.elteria.data.settings.DistanceUnit
import app.elteria.domain.ScheduleNote
import app.elteria.domain.UtcMoment
import app.elteria.domain.formatCoordinates
import app.elteria.ui.components.ListEmptyState
import app.elteria.ui.components.MiniToggle
import app.elteria.ui.components.NoteBox
import app.elteria.ui.components.StationListRow
import app.elteria.ui.i18n.AppLanguage
import app.elteria.ui.i18n.StringTable
import app.elteria.ui.i18n.airStatusText
import app.elteria.ui.i18n.fill
import app.elteria.ui.i18n.formatDistance
import app.elteria.ui.theme.Dimens
import app.elteria.ui.theme.Ink

/** 附近列表最多取的台数；达到上限时在末尾提示已截断。 */
private const val NEARBY_LIMIT = 200

/**
 * 附近台浏览页。
 *
 * @param dataset 为 null 时列表为空。
 * @param moment 列表与在播计数共用这一时刻。
 */
@Composable
fun NearbyScreen(
    strings: StringTable,
    dataset: StationDataset?,
    moment: UtcMoment,
    language: AppLanguage,
    market: String,
    distanceUnit: DistanceUnit,
    liveOnly: Boolean,
    onLiveOnlyChange: (Boolean) -> Unit,
    locationState: LocationState,
    /** 可读地名；为 null 时副标题改用经纬度。 */
    locationLabel: String?,
    hasLocationProvider: Boolean,
    onRequestPermission: () -> Unit,
    onRetryLocation: () -> Unit,
    onOpenDetail: (StationMatch) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Position is non-null only in the Available state; every other state gives null, which
    // empties the list and suppresses all station rows further down.
    val position = (locationState as? LocationState.Available)?.location?.position

    // 结果只随数据 / 坐标 / 取时 / 仅在播变化，缓存起来免得每次重组都重算。
    val list = remember(dataset, position, moment, liveOnly) {
        // Both a dataset and a position are required; if either is missing the remembered list is
        // empty.
        if (dataset != null && position != null) {
            // The query is capped at NEARBY_LIMIT, so a result of exactly that size is what later
            // triggers the truncation hint.
            dataset.nearby(position, moment = moment, liveOnly = liveOnly, limit = NEARBY_LIMIT)
        } else {
            emptyList()
        }
    }
    // The count is keyed only on dataset and moment and is not given the position or liveOnly, so
    // the subtitle number does not change with location or the toggle; a null dataset gives 0.
    val onAirCount = remember(dataset, moment) { dataset?.onAirCount(moment) ?: 0 }

    // With no locationLabel, "city" falls back to formatted coordinates, for example latitude 31.2
    // and longitude 121.5; in non-Available states only Locating gets the locating note, and every
    // other state gets the no-location note.
    val subtitle = when (locationState) {
        is LocationState.Available -> strings.nearbySubtitle.fill(
            "city" to (locationLabel ?: formatCoordinates(
                locationState.location.position.latitude,
                locationState.location.position.longitude,
            )),
            "n" to onAirCount,
        )
        else -> strings.nearbySubtitleNoLocation.fill(
            "note" to if (locationState == LocationState.Locating) strings.nearbyLocating else strings.nearbyNoLocation,
            "n" to onAirCount,
        )
    }

    // Every item has a fixed or station-derived key, so rows keep their identity when notes appear
    // or disappear above them.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(Ink.bg),
        contentPadding = PaddingValues(
            start = Dimens.pagePadding, top = 0.dp, end = Dimens.pagePadding, bottom = Dimens.listBottomPadding,
        ),
        verticalArrangement = Arrangement.spacedBy(Dimens.listRowGap),
    ) {
        item(key = "header") {
            Column(modifier = Modifier.padding(top = 10.dp)) {
                Text(strings.nearbyTitle, color = Ink.text, fontSize = 21.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
                Row(modifier = Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(subtitle, color = Ink.muted, fontSize = 12.5.sp, modifier = Modifier.weight(1f))
                    // The arrow appears only when there is no usable position and a location
                    // provider exists; PermissionDenied maps to requesting permission, and any
                    // other state (Locating, Failed, …) maps to a retry.
                    if (locationState !is LocationState.Available && hasLocationProvider) {
                        val action = if (locationState is LocationState.PermissionDenied) {
                            onRequestPermission
                        } else {
                            onRetryLocation
                        }
                        Text(
                            text = "→",
                            color = Ink.amber,
                            fontSize = 14.sp,
                            modifier = Modifier
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    role = Role.Button,
                                    onClick = action,
                                )
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                        )
                    }
                }
            }
        }

        item(key = "note") { NoteBox(strings.nearbyNote, modifier = Modifier.fillMaxWidth()) }

        // The denied and failed notes exclude each other, and Locating shows neither.
        if (locationState == LocationState.PermissionDenied) {
            item(key = "denied") {
                NoteBox(strings.nearbyLocationDenied + " " + strings.nearbyManualPending, modifier = Modifier.fillMaxWidth())
            }
        } else if (locationState is LocationState.Failed) {
            // The failure reason is joined to the manual-entry text with a Chinese full stop.
            item(key = "failed") { NoteBox("${locationState.reason}。${strings.nearbyManualPending}", modifier = Modifier.fillMaxWidth()) }
        }

        item(key = "section") {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    if (liveOnly) strings.nearbySectionLive else strings.nearbySectionAll,
                    color = Ink.dim, fontSize = 11.5.sp, letterSpacing = 1.5.sp,
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text(strings.liveOnlyLabel, color = Ink.dim, fontSize = 11.sp)
                    MiniToggle(checked = liveOnly, onCheckedChange = onLiveOnlyChange, label = strings.liveOnlyLabel)
                }
            }
        }

        // Without a position nothing follows the section row, not even the empty state; only the
        // notes explain why.
        if (position == null) {
            // 无坐标时不列出任何台。
        } else if (list.isEmpty()) {
            // The empty message depends on the filter: live-only gets its own text, and the
            // unfiltered case reports that no record exists.
            item(key = "empty") { ListEmptyState(if (liveOnly) strings.nearbyEmpty else strings.emptyNoRecordExact) }
        } else {
            // Keys are station ids, so the list must not hold the same station twice. Transmitters
            // fall back to the station's single transmitter when non-empty, otherwise an empty
            // segment. Power shows via trimPower plus "kW" or the unknown text. A null distance
            // shows the unavailable text.
            items(list, key = { it.station.id }) { match ->
                StationListRow(
                    freqKhz = match.station.freq,
                    stationName = match.displayName,
                    extraSegments = listOf(
                        match.transmitters.ifEmpty { listOfNotNull(match.station.transmitter.takeIf { it.isNotEmpty() }) }
                            .joinToString(" / "),
                        match.station.power?.let { "${trimPower(it)}kW" } ?: strings.powerUnknown,
                    ),
                    statusText = airStatusText(match.status, ScheduleNote.parse(match.station.daysNote), strings),
                    isOnAir = match.status.isOnAir,
                    distanceText = match.distanceKm?.let { formatDistance(it, distanceUnit, strings) } ?: strings.distanceUnavailable,
                    onClick = { onOpenDetail(match) },
                )
            }
            // Uses >= so a result of exactly NEARBY_LIMIT stations also shows the hint, even if
            // nothing was actually cut off.
            if (list.size >= NEARBY_LIMIT) {
                item(key = "truncated") {
                    Text(
                        strings.nearbyTruncated.fill("n" to NEARBY_LIMIT),
                        color = Ink.dim, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        }
    }
}

/** 功率紧凑显示：30.0 → "30"，4.5 → "4.5"。 */
private fun trimPower(kw: Double): String = if (kw == kw.toLong().toDouble()) kw.toLong().toString() else kw.toString()
