/*
 * Describes a data package by its versions, season, validity window, record count, columns and a
 * map of PackageFile entries.
 */
package app.elteria.model

import kotlinx.serialization.Serializable

/**
 * Only schemaVersion, dataVersion and season must be present when decoding.
 */
@Serializable
data class PackageManifest(
    val schemaVersion: Int,
    val dataVersion: String,
    val season: String,
    val validFrom: String = "",
    val validTo: String = "",
    val records: Int = 0,
    val files: Map<String, PackageFile> = emptyMap(),
    val columns: List<String> = emptyList(),
)
