/*
 * A kotlinx.serialization data class: fields with defaults may be missing from input, but
 * versionCode, versionName and url must be present.
 */
package app.elteria.model

import kotlinx.serialization.Serializable

@Serializable
data class AppManifest(
    val versionCode: Int,
    val versionName: String,
    val packageName: String = "",
    val size: Long = 0,
    val sha256: String = "",
    val url: String,
    val stableUrl: String = "",
    val publishedAt: String = "",
    val minVersionCode: Int = 0,
    val signing: String = "",
    val notes: String = "",
)
