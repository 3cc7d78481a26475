/*
 * Holds one station match result: the station, its status, optional distance and frequency offset,
 * plus display details such as alternate names, sources, transmitters and other slots. The derived
 * properties and matchRatio compute shown values from these fields on each call rather than
 * storing them.
 */
package app.elteria.data

import app.elteria.domain.AirStatus
import app.elteria.model.Station
import kotlin.math.abs

/** 单条电台匹配结果（含细节展示字段）。 */
data class StationMatch(
    val station: Station,
    val status: AirStatus,
    /** 距参考点千米；无坐标时为 null。 */
    val distanceKm: Double? = null,
    /** 频率偏差 kHz；无法计算时为 null。 */
    val frequencyOffsetKhz: Double? = null,
    val altNames: List<String> = emptyList(),
    val altNameCount: Int = 0,
    val sources: List<String> = emptyList(),
    val siblingIds: List<String> = emptyList(),
    val transmitters: List<String> = emptyList(),
    val transmitterCount: Int = 0,
    val sharesWindow: Boolean = false,
    val windowCount: Int = 1,
    val otherSlots: List<ServiceSlot> = emptyList()
) {
    val displayName: String get() = station.station
    /**
     * A match counts as merged only when it carries more than one source.
     */
    val isMerged: Boolean get() = sources.size > 1
    /**
     * Clamped at zero, so an altNames list longer than altNameCount shows no hidden names.
     */
    val hiddenAltNameCount: Int get() = (altNameCount - altNames.size).coerceAtLeast(0)

    /** 频率偏差按容差归一为 4..100；无偏差或容差非正时为 100。 */
    fun matchRatio(toleranceKhz: Double): Int {
        val d = frequencyOffsetKhz ?: return 100
        if (toleranceKhz <= 0) return 100
        // Example: an offset of 1.5 kHz with a tolerance of 3 kHz gives 100 − 50 = 50. Offsets
        // beyond the tolerance go negative and are clamped up to 4.
        return ((100.0 - abs(d) / toleranceKhz * 100.0).toInt()).coerceIn(4, 100)
    }
}
