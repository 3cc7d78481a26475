/*
 * Holds one serializable station record whose optional fields default to empty strings or null,
 * plus two computed flags testing which are filled.
 */
package app.elteria.model

import kotlinx.serialization.Serializable

@Serializable
data class Station(
    val id: String,
    val source: String,
    val freq: Double,
    val freqFlag: String = "",
    val station: String,
    val startMin: Int? = null,
    val endMin: Int? = null,
    val days: String = "",
    val daysNote: String = "",
    val language: String = "",
    val power: Double? = null,
    val azimuth: Double? = null,
    val omni: Boolean = false,
    val transmitter: String = "",
    val country: String = "",
    val lat: Double? = null,
    val lon: Double? = null,
    val targetZone: String = "",
    val validFrom: String = "",
    val validTo: String = "",
) {
    val hasCoords: Boolean get() = lat != null && lon != null
    /**
     * Only null minute bounds fail, so a startMin of 0 still counts; days must also be non-empty.
     */
    val isJudgeable: Boolean get() = days.isNotEmpty() && startMin != null && endMin != null
}
