package app.elteria.data.ota

import app.elteria.model.OtaManifest

/**
 * 一次 OTA 检查的结论。
 *
 * Offline 跟 Failed 是两回事：后者是"拉到了东西但读不了"，
 * 前者是"网络根本不可达"。
 */
sealed interface OtaResult {
    /** 已从 fromVersion 更新到 toVersion。records 是记录数。 */
    data class Updated(
        val fromVersion: String,
        val toVersion: String,
        val records: Int,
    ) : OtaResult

    /** 清单版本不新于本地。 */
    data object UpToDate : OtaResult

    /** 只查不装时查到的新版本清单（未下载）。 */
    data class Available(val manifest: OtaManifest) : OtaResult

    /**
     * 网络层面不可达（拉不到任何远端东西）。
     */
    data object Offline : OtaResult

    /**
     * 拉到了远端东西，但本地读不了，附原因。
     */
    data class Failed(val reason: String) : OtaResult
}
