/*
 * Plain kotlinx-serializable record of manifest metadata, such as download location, size,
 * checksum and validity window, with no behaviour of its own.
 */
package app.elteria.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates absent keys, leaving empty strings, zeros,
 * or schemaVersion 1.
 */
@Serializable
data class OtaManifest(
    val dataVersion: String = "",
    val season: String = "",
    val records: Int = 0,
    val url: String = "",
    val size: Long = 0,
    val sha256: String = "",
    val publishedAt: String = "",
    val schemaVersion: Int = 1,
    val channel: String = "",
    val seasonValidFrom: String = "",
    val seasonValidTo: String = "",
    val minAppVersion: Int = 0,
    val notes: String = "",
)
