/*
 * Builds each row of the search result list from the StationMatch at the given index. It derives a
 * slots label, a role string, a language label, the air status and the distance text, then passes
 * them with a remembered click action to StationListRow.
 */
package app.elteria.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.elteria.data.StationDataset
import app.elteria.data.StationMatch
import app.elteria.data.settings.DistanceUnit
import app.elteria.domain.ScheduleNote
import app.elteria.ui.components.StationListRow
import app.elteria.ui.i18n.AppLanguage
import app.elteria.ui.i18n.StringTable
import app.elteria.ui.i18n.airStatusText
import app.elteria.ui.i18n.fill
import app.elteria.ui.i18n.formatDistance

/** Row content of the search result list: one [StationListRow] per match. */
internal class SearchItemContent(
    private val items: List<StationMatch>,
    private val strings: StringTable,
    private val onOpenDetail: (StationMatch) -> Unit,
    private val dataset: StationDataset?,
    private val language: AppLanguage,
    private val distanceUnit: DistanceUnit,
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val match = items[index]
        val freq = match.station.freq
        val name = match.displayName

        // Null when there are no other slots, and it becomes an empty string in meta; with three
        // other slots, "n" is filled with 3.
        val slotsLabel = if (match.otherSlots.isNotEmpty()) {
            fill(strings.otherWindows, "n" to match.otherSlots.size)
        } else {
            null
        }

        // Falls back to the station's single transmitter when the match lists none; with neither,
        // role is an empty string.
        val roleParts = match.transmitters.ifEmpty {
            if (match.station.transmitter.isNotEmpty()) listOf(match.station.transmitter) else emptyList()
        }
        val role = roleParts.joinToString(" / ")

        val lang = if (match.station.language.isNotEmpty()) {
            // Null when dataset is null, so the language part of meta stays empty.
            dataset?.lookups?.languageLabel(match.station.language, language)
        } else {
            null
        }

        // Blank parts are kept, so meta always has three entries in this order.
        val meta = listOf(slotsLabel ?: "", role, lang ?: "")
        val status = airStatusText(match.status, ScheduleNote.parse(match.station.daysNote), strings)
        val onAir = match.status.isOnAir
        val distance = match.distanceKm?.let { formatDistance(it, distanceUnit, strings) }
            ?: strings.distanceUnavailable

        // Keyed on onOpenDetail and match, so the same action object is reused across
        // recompositions until either changes.
        val onClick = remember(onOpenDetail, match) {
            StationDetailAction(onOpenDetail, match)
        }

        StationListRow(freq, name, meta, status, onAir, distance, onClick)
    }
}
