@file:JvmName("DataPackageKt")

package app.elteria.data

import app.elteria.domain.UtcDate
import app.elteria.model.PackageManifest

/**
 * 包是否已过期。
 *
 * [PackageManifest.validTo] 非空且早于 [today] 才算过期；
 * 无 `validTo` / 解析失败一律不算过期。
 */
fun PackageManifest.isExpired(today: UtcDate): Boolean {
    if (validTo.isEmpty()) return false
    val end = UtcDate.parse(validTo) ?: return false
    // The comparison is strict, so the validTo day itself is not yet expired.
    return today > end
}
