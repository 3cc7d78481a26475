package app.elteria.data

import app.elteria.domain.AirStatus

/**
 * A broadcasting window: one or more program records that share
 * the same daily start/end and the same days.
 */
data class ServiceSlot(
    val recordIds: List<String>,
    val startMin: Int?,
    val endMin: Int?,
    val days: String,
    val daysNote: String,
    val language: String,
    val transmitters: List<String>,
    val sources: List<String>,
    val status: AirStatus,
)
