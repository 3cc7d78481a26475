/*
 * Holds one file's SHA-256 digest and its byte size, which defaults to zero.
 */
package app.elteria.model

import kotlinx.serialization.Serializable

@Serializable
data class PackageFile(
    val sha256: String,
    val bytes: Long = 0,
)
