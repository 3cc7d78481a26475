/*
 * Helpers that turn a group's member list into display values: alternate names, transmitter names,
 * the sources seen, the representative member and the nearest distance to a point. Each works on
 * the list alone and keeps no state.
 */
package app.elteria.data

import app.elteria.domain.Geo
import app.elteria.domain.LatLon
import app.elteria.model.Station
import kotlin.math.min

/** 最多露出几个名称（再多只记计数）。 */
internal val MAX_ALT_NAMES = 3

/**
 * 组内与主电台不同的其他名称（去空、忽略大小写去重，不含与主电台同名者）。
 */
fun altNamesOf(primary: Station, members: List<Station>): AltNames {
    // Seeding the set with the primary's lowercased name skips members whose name matches it in
    // any case.
    val seen = HashSet<String>().apply { add(primary.station.trim().lowercase()) }
    val out = ArrayList<String>(members.size)
    for (m in members) {
        if (m.id == primary.id) continue
        val nm = m.station.trim()
        if (nm.isNotEmpty() && seen.add(nm.lowercase())) out += nm
    }
    // The count is taken before truncation, so five distinct names give three shown and a count of
    // five.
    return AltNames(out.take(MAX_ALT_NAMES), out.size)
}

/**
 * 组内发射机名称：忽略大小写与空格去重，互为前缀的只保留较长者。
 */
internal fun memberTransmitters(members: List<Station>): AltNames {
    val seen = HashSet<String>()
    val out = ArrayList<String>(members.size)
    for (m in members) {
        val t = m.transmitter.trim()
        if (t.isEmpty()) continue
        val k = t.lowercase().replace(" ", "")
        if (seen.add(k)) {
            val i = out.indexOfFirst {
                val e = it.lowercase().replace(" ", "")
                // For example, "Kashi" and "Kashi Station" match by prefix, so only the longer
                // spelling stays in that slot.
                e.startsWith(k) || k.startsWith(e)
            }
            if (i < 0) out += t
            else if (t.length > out[i].length) out[i] = t
        }
    }
    return AltNames(out.take(MAX_ALT_NAMES), out.size)
}

/** 本组命中的目录来源（组内去重）。 */
internal fun sourcesOf(members: List<Station>): List<String> = members.asSequence().map { it.source }.distinct().toList()

/**
 * 本组的代表成员：按 [StationGrouper.MEMBER_ORDER]（源优先 HFCC > EIBI > AOKI、再 id 升序）排最前者。
 */
internal fun primaryOf(members: List<Station>): Station = members.minWithOrNull(StationGrouper.MEMBER_ORDER) ?: members.first()

/**
 * 本组内站点到 [origin] 的**最小**大圆距离 (km)；origin 为 null 或无成员有坐标时得 null。
 */
internal fun minDistanceKm(members: List<Station>, origin: LatLon?): Double? {
    origin ?: return null
    var best: Double? = null
    for (m in members) {
        // Members lacking either coordinate are skipped rather than ending the search.
        val lat = m.lat ?: continue
        val lon = m.lon ?: continue
        val d = Geo.haversineKm(origin, LatLon(lat, lon))
        best = if (best == null) d else min(best, d)
    }
    return best
}
