package app.elteria.data

import app.elteria.domain.AirStatus
import app.elteria.domain.Dial
import app.elteria.domain.LatLon
import app.elteria.domain.OnAirEngine
import app.elteria.domain.UtcMoment
import app.elteria.model.PackageManifest
import app.elteria.model.Station
import app.elteria.ui.i18n.AppLanguage
import kotlin.math.abs
import kotlin.math.round

/**
 * A view of the station dataset, immutable once built. Alongside the records it keeps:
 *
 *  - a frequency-sorted view, so identification is a binary search over the candidate band rather
 *    than a scan of the whole listing;
 *  - station groups;
 *  - a coordinate subset for the nearby list, so it never touches stations it cannot
 *    distance-sort.
 *
 * It makes no on-air decisions itself: those are functions of a [UtcMoment] and live in
 * [OnAirEngine].
 */
class StationDataset(
    val manifest: PackageManifest,
    val records: List<Station>,
    val lookups: LookupTables,
    precomputed: Precomputed? = null,
) {
    /**
     * If two records share an id, associateBy keeps the last one.
     */
    private val byId = records.associateBy { it.id }

    /**
     * Indices into [records], ordered by frequency. A [precomputed] snapshot skips the sort.
     */
    private val frequencyOrder: IntArray =
        precomputed?.frequencyOrder
            ?: records.indices.sortedBy { records[it].freq }.toIntArray()

    /** Indices of records with real coordinates, for distance-first views. */
    private val coordinateIndices: IntArray =
        precomputed?.coordinateIndices
            ?: records.indices.filter { records[it].hasCoords }.toIntArray()

    /** Station groups used by identification, search and the on-air count. */
    private val grouper =
        if (precomputed != null) StationGrouper(records, precomputed.groupIds) else StationGrouper(records)

    /** Grouping used to de-duplicate the nearby list. */
    private val siteGrouper by lazy { StationGrouper(records, nameEvidence = false) }

    val size: Int get() = records.size
    val coordinateCount: Int get() = coordinateIndices.size
    val groupCount: Int get() = grouper.groupCount

    /** The members of [stationId]'s group. */
    internal fun debugGroupMembers(stationId: String): List<Station> = grouper.membersOf(stationId)

    /** Exports the derived structures for caching. */
    internal fun exportForCache() = CacheSnapshot(
        frequencyOrder = frequencyOrder,
        coordinateIndices = coordinateIndices,
        groupIds = grouper.groupIdMap(),
    )

    fun byId(id: String): Station? = byId[id]

    /**
     * Stations carrying [freqKhz] within [toleranceKhz], one match per group.
     *
     * A non-positive tolerance matches the stations whose frequency rounds to the same whole value
     * as [freqKhz].
     *
     * [origin] only annotates results with distance; it never gates them.
     */
    fun identify(
        freqKhz: Double,
        toleranceKhz: Double,
        moment: UtcMoment,
        origin: LatLon? = null,
        liveOnly: Boolean = false,
        limit: Int = DEFAULT_LIMIT,
    ): List<StationMatch> {
        // A non-positive tolerance means a band of ±0.5 around freqKhz that is then narrowed by
        // rounding. For example, 9500.3 gives the band 9499.8..9500.8 and target 9500, so a
        // station at 9500.6 lies in the band but rounds to 9501 and is skipped.
        val exact = toleranceKhz <= 0.0
        val lo = if (exact) freqKhz - 0.5 else freqKhz - toleranceKhz
        val hi = if (exact) freqKhz + 0.5 else freqKhz + toleranceKhz
        // Integer comparison dodges double equality for the whole-kHz case.
        val target = if (exact) round(freqKhz).toInt() else 0
        val matches = mutableListOf<StationMatch>()
        val seen = HashSet<String>()
        // The scan starts at the first frequency >= lo, and because frequencyOrder is ascending it
        // can stop at the first frequency above hi.
        for (i in lowerBound(lo) until frequencyOrder.size) {
            val s = records[frequencyOrder[i]]
            if (s.freq > hi) break
            if (exact && round(s.freq).toInt() != target) continue
            val group = grouper.membersOf(s.id)
            // A group can be reachable from several frequencies; it is emitted once.
            if (!seen.add(group.first().id)) continue
            // The offset comes from the first member reached, which is the lowest in-band
            // frequency of the group. Only an offset of exactly 0.0 ranks as exact in
            // IDENTIFY_ORDER.
            val m = groupMatch(group, moment, origin, frequencyOffsetKhz = s.freq - freqKhz)
            if (liveOnly && !m.status.isOnAir) continue
            matches += m
        }
        return foldServices(matches, moment)
            .sortedWith(IDENTIFY_ORDER)
            .take(limit)
    }

    /**
     * Free-text search in the given [mode]. An empty query matches every station.
     */
    fun search(
        query: String,
        mode: SearchMode,
        moment: UtcMoment,
        origin: LatLon? = null,
        toleranceKhz: Double = 0.0,
        language: AppLanguage = AppLanguage.ZH_CN,
        market: String = "",
        liveOnly: Boolean = false,
        limit: Int = DEFAULT_LIMIT,
    ): SearchResult {
        // A query of only whitespace trims to empty and so matches every station.
        val q = query.trim()
        // One match per group, keyed by the group's first member.
        val groups = LinkedHashMap<String, StationMatch>()
        for (s in records) {
            if (q.isNotEmpty()) {
                if (!matchesQuery(s, q, mode, toleranceKhz, language, market)) continue
            }
            val group = grouper.membersOf(s.id)
            val carrierKey = group.first().id
            // The first matching member creates the row, but the row is always built from the
            // whole group, whichever member matched.
            if (carrierKey !in groups) {
                groups[carrierKey] = groupMatch(group, moment, origin)
            }
        }
        // Matches of one service are merged once group membership has been decided.
        var matches = foldServices(groups.values.toList(), moment)
        // The total is counted before the live filter, so SearchResult carries the full match
        // count, the live count and at most limit rows.
        val totalMatches = matches.size
        // Filtering after folding means a folded row is judged by the status of its best-ranked
        // slot.
        if (liveOnly) matches = matches.filter { it.status.isOnAir }
        val ranked = matches.sortedWith(AIR_THEN_DISTANCE)
        return SearchResult(totalMatches, matches.size, ranked.take(limit))
    }

    /**
     * Stations physically near [origin], from the subset with coordinates.
     *
     * Sorted by distance alone, so air state never buries the nearest station.
     */
    fun nearby(
        origin: LatLon,
        moment: UtcMoment,
        liveOnly: Boolean = false,
        limit: Int = DEFAULT_LIMIT,
    ): List<StationMatch> {
        val nearSeen = HashSet<String>()
        val out = ArrayList<StationMatch>(coordinateIndices.size)
        for (i in coordinateIndices) {
            val s = records[i]
            // The site grouping is built lazily, on the first nearby call.
            val group = siteGrouper.membersOf(s.id)
            // One match per site group.
            if (!nearSeen.add(group.first().id)) continue
            val match = groupMatch(group, moment, origin)
            if (liveOnly && !match.status.isOnAir) continue
            out += match
        }
        // The limit is applied after the full sort, so the nearest stations are never cut off.
        out.sortWith(BY_DISTANCE_ONLY)
        return out.take(limit)
    }

    /**
     * How many distinct groups have at least one member on air.
     */
    fun onAirCount(moment: UtcMoment): Int {
        val seen = HashSet<String>()
        var n = 0
        for (s in records) {
            val group = grouper.membersOf(s.id)
            if (!seen.add(group.first().id)) continue
            // A group counts once and is on air if any of its members is.
            if (group.any { OnAirEngine.statusOf(it, moment).isOnAir }) n++
        }
        return n
    }

    /**
     * Fold matches sharing a service ID into one row, after group membership is known.
     */
    private fun foldServices(
        matches: List<StationMatch>,
        moment: UtcMoment,
    ): List<StationMatch> {
        if (matches.size < 2) return matches
        val byService = LinkedHashMap<String, MutableList<StationMatch>>()
        for (m in matches) {
            val key = grouper.serviceIdOf(m.station.id)
            byService.getOrPut(key) { ArrayList(2) }.add(m)
        }
        // When every service is distinct there is nothing to fold, and the input order is returned
        // unchanged.
        if (byService.size == matches.size) return matches
        return byService.values.map { mergeService(it, moment) }
    }

    /**
     * One service, several time slots: the best-ranked match becomes the row and the others become
     * its slots, ordered by start time.
     */
    private fun mergeService(
        slots: List<StationMatch>,
        moment: UtcMoment,
    ): StationMatch {
        if (slots.size == 1) return slots.single()
        // slots holds at least two items here, so the fallback is never reached.
        val best = slots.minWithOrNull(SLOT_EFFECTIVE_ORDER(moment.minutesOfDay)) ?: slots.first()
        return best.copy(
            otherSlots = slots
                .filter { it !== best }
                .sortedBy { it.station.startMin ?: Int.MAX_VALUE }
                .map {
                    ServiceSlot(
                        recordIds = listOf(it.station.id) + it.siblingIds,
                        startMin = it.station.startMin,
                        endMin = it.station.endMin,
                        days = it.station.days,
                        daysNote = it.station.daysNote,
                        language = it.station.language,
                        transmitters = it.transmitters,
                        sources = it.sources,
                        status = it.status,
                    )
                },
        )
    }

    private fun groupMatch(
        group: List<Station>,
        moment: UtcMoment,
        origin: LatLon?,
        frequencyOffsetKhz: Double? = null,
    ): StationMatch {
        val primary = group.first()
        val names = altNamesOf(primary, group)
        // The group shows the best-ranked air state among its members.
        var status = OnAirEngine.statusOf(primary, moment)
        for (i in 1 until group.size) {
            val each = OnAirEngine.statusOf(group[i], moment)
            // The comparison is strict, so on equal rank the earlier member's status is kept (for
            // example, an earlier UNKNOWN_SCHEDULE over a later UNKNOWN_TIME).
            if (airRank(each) < airRank(status)) status = each
        }
        // Members count as one slot only when start, end, days and day note all match.
        val slots = group
            .map { listOf(it.startMin, it.endMin, it.days, it.daysNote) }
            .distinct()
        val transmitters = memberTransmitters(group)
        return StationMatch(
            station = primary,
            status = status,
            distanceKm = minDistanceKm(group, origin),
            frequencyOffsetKhz = frequencyOffsetKhz,
            altNames = names.shown,
            altNameCount = names.total,
            sources = sourcesOf(group),
            // The other members of this group.
            siblingIds = group.filter { it.id != primary.id }.map { it.id },
            transmitters = transmitters.shown,
            transmitterCount = transmitters.total,
            // The schedule is uniform only when every member shares one time and day window.
            sharesWindow = slots.size == 1,
            windowCount = slots.size,
        )
    }

    private fun matchesQuery(
        s: Station,
        query: String,
        mode: SearchMode,
        toleranceKhz: Double,
        language: AppLanguage,
        market: String,
    ): Boolean = when (mode) {
        SearchMode.FREQUENCY -> {
            // A query that does not parse as a number never matches, and the prefix test is not
            // reached. With the default tolerance of 0.0, a match needs either an equal frequency
            // or a prefix of the Dial.format text.
            val mhz = query.toDoubleOrNull()
            mhz != null && (abs(s.freq - mhz) <= toleranceKhz ||
                Dial.format(s.freq).startsWith(query))
        }
        SearchMode.NAME -> s.station.containsIgnoreCase(query)
        SearchMode.REGION -> s.country.containsIgnoreCase(query) ||
            lookups.countryLabel(s.country, language, market).containsIgnoreCase(query) ||
            s.transmitter.containsIgnoreCase(query)
        SearchMode.LANGUAGE -> s.language.containsIgnoreCase(query) ||
            lookups.languageLabel(s.language, language).containsIgnoreCase(query)
    }

    /**
     * Derived structures restored from a cache, so they need not be rebuilt.
     */
    class Precomputed(
        val frequencyOrder: IntArray,
        val coordinateIndices: IntArray,
        val groupIds: Map<String, String>,
    )

    /** The derived structures exported for caching. */
    class CacheSnapshot(
        val frequencyOrder: IntArray,
        val coordinateIndices: IntArray,
        val groupIds: Map<String, String>,
    )

    /** First index whose frequency is >= [target]. */
    private fun lowerBound(target: Double): Int {
        var lo = 0
        var hi = frequencyOrder.size
        while (lo < hi) {
            // The unsigned shift halves the sum as if it were unsigned, so the midpoint stays
            // correct even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            // A strict comparison lands on the first equal frequency, not after it.
            if (records[frequencyOrder[mid]].freq < target) lo = mid + 1 else hi = mid
        }
        return lo
    }

    private companion object {
        const val DEFAULT_LIMIT = 200

        const val MINUTES_PER_DAY = 1440

        /** Exact matches first, then frequency, air state, distance and ID. */
        val IDENTIFY_ORDER = Comparator<StationMatch> { a, b ->
            val exactA = (a.frequencyOffsetKhz ?: 0.0) == 0.0
            // A null offset counts as exact. This happens for search and nearby matches, where no
            // offset is given.
            val exactB = (b.frequencyOffsetKhz ?: 0.0) == 0.0
            if (exactA != exactB) return@Comparator if (exactA) -1 else 1
            // After exactness comes ascending frequency, then air state, distance and id, which
            // makes the order total and deterministic.
            a.station.freq.compareTo(b.station.freq)
                .takeIf { it != 0 }
                ?: airRank(a.status).compareTo(airRank(b.status))
                    .takeIf { it != 0 }
                ?: compareDistance(a.distanceKm, b.distanceKm)
                    .takeIf { it != 0 }
                ?: a.station.id.compareTo(b.station.id)
        }

        val AIR_THEN_DISTANCE = Comparator<StationMatch> { a, b ->
            airRank(a.status).compareTo(airRank(b.status))
                .takeIf { it != 0 }
                ?: compareDistance(a.distanceKm, b.distanceKm)
                    .takeIf { it != 0 }
                ?: a.station.id.compareTo(b.station.id)
        }

        val BY_DISTANCE_ONLY = Comparator<StationMatch> { a, b ->
            compareDistance(a.distanceKm, b.distanceKm)
                .takeIf { it != 0 }
                ?: a.station.id.compareTo(b.station.id)
        }

        /** Unknown distance sinks below known ones. */
        fun compareDistance(a: Double?, b: Double?): Int = when {
            a == null && b == null -> 0
            // With unknown distances placed last, a match with no origin or no coordinates falls
            // below every located one.
            a == null -> 1
            b == null -> -1
            else -> a.compareTo(b)
        }

        /** On air first, unknown next, off air last. */
        fun airRank(status: AirStatus): Int = when (status) {
            AirStatus.ON_AIR -> 0
            // Both unknown states share one rank, so distance or id decides between them.
            AirStatus.UNKNOWN_SCHEDULE, AirStatus.UNKNOWN_TIME -> 1
            AirStatus.OFF_AIR -> 2
        }

        /** Air state first, then the slot starting soonest after [minutesOfDay], then ID. */
        fun SLOT_EFFECTIVE_ORDER(minutesOfDay: Int): Comparator<StationMatch> = Comparator { a, b ->
            airRank(a.status).compareTo(airRank(b.status))
                .takeIf { it != 0 }
                ?: minutesUntilStart(a.station.startMin, minutesOfDay)
                    .compareTo(minutesUntilStart(b.station.startMin, minutesOfDay))
                    .takeIf { it != 0 }
                ?: a.station.id.compareTo(b.station.id)
        }

        private fun minutesUntilStart(startMin: Int?, nowMinute: Int): Int {
            // A slot without a start time sorts after every timed slot. Starts already past wrap
            // to the next day. For example, at minute 1380 a start at 60 gives -1320 + 1440 = 120.
            if (startMin == null) return Int.MAX_VALUE
            val delta = startMin - nowMinute
            return if (delta >= 0) delta else delta + MINUTES_PER_DAY
        }
    }
}

/** Case-insensitive [contains]; an empty [other] always matches. */
private fun String.containsIgnoreCase(other: String): Boolean =
    other.isEmpty() || contains(other, ignoreCase = true)
