/*
 * Turns a fetched manifest and downloaded package into a single OtaResult. Each check returns
 * early with a result, so nothing here throws to the caller. OtaSource supplies the manifest text
 * and the package bytes, Sha256 and DataPackage verify them, and only verified bytes reach a
 * PackageInstaller built over the store. Errors from the source go through classify, while parse
 * and install errors become Failed messages shortened by brief.
 */
package app.elteria.data.ota

import app.elteria.data.DataPackage
import app.elteria.data.PackageInstaller
import app.elteria.data.PackageStore
import app.elteria.data.compress.Sha256
import app.elteria.model.OtaManifest
import kotlinx.serialization.json.Json

/**
 * 增量热更新——**一条原则：服务端清单是写路径上的唯一可信根**。
 *
 * [check] 按序自证，每步独立拒绝，失败的包不落地：
 *  1. 拉取清单（网络/HTTP 错误与坏 JSON 在此分流）；
 *  2. [dataVersion][OtaManifest.dataVersion] 与本地一致 → [OtaResult.UpToDate]（下载都不发生）；
 *  3. 格式与兼容性：[schemaVersion][OtaManifest.schemaVersion] 不识、应用版本门槛——在下载前就拦；
 *  4. 下载并校验包字节：[size][OtaManifest.size]、[sha256][OtaManifest.sha256]——任一不符即拒；
 *  5. **包内自报版本**必须与清单 [dataVersion][OtaManifest.dataVersion] 一致：双方矛盾时无可信根，
 *     宁可拒绝也不落地（原因写出供排查）；
 *  6. 交给安装器安装。
 *
 * **[install] = false 只查不装**：完成到第 3 步即停，
 * 返回 [OtaResult.Available]，不下载、也不触动磁盘。
 */
class OtaUpdater(
    private val store: PackageStore,
    private val source: OtaSource,
    /** 应用自身的 versionCode，用于 minAppVersion 门槛。 */
    private val appVersionCode: Int,
) {
    /**
     * With ignoreUnknownKeys set, a manifest with extra fields still decodes, but malformed JSON
     * still fails and is reported as unparseable.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * @param currentVersion 本地数据版本（无本地数据则 null）
     * @param install false 时只查不装（查到新版本返回 [OtaResult.Available]）
     */
    suspend fun check(currentVersion: String?, install: Boolean = true): OtaResult {
        // Fetch errors are not rethrown; classify maps them to either Failed or Offline.
        val manifestText = runCatching { source.fetchManifest() }.getOrElse { return classify(it) }
        val manifest = runCatching { json.decodeFromString<OtaManifest>(manifestText) }
            .getOrElse { return OtaResult.Failed("服务端清单无法解析") }
        if (manifest.dataVersion.isEmpty()) return OtaResult.Failed("服务端清单缺少 dataVersion")
        // A null currentVersion never equals the non-empty dataVersion checked above, so a device
        // with no local data always goes on to the compatibility checks.
        if (manifest.dataVersion == currentVersion) return OtaResult.UpToDate
        if (manifest.url.isEmpty()) return OtaResult.Failed("服务端清单缺少 url")

        // 格式/应用兼容性在下载前就拦：不识的格式版本，或本版应用低于数据要求的版本。
        if (manifest.schemaVersion != DataPackage.SUPPORTED_SCHEMA_VERSION) {
            return OtaResult.Failed(
                "服务端数据格式版本 ${manifest.schemaVersion} 不受本版本应用支持",
            )
        }
        if (manifest.minAppVersion > appVersionCode) {
            return OtaResult.Failed(
                "这份数据需要更新版应用（要求 versionCode ≥ ${manifest.minAppVersion}，" +
                    "当前 $appVersionCode）",
            )
        }

        // 只查不装：准入检查到此止步，不下载、不写盘。
        if (!install) return OtaResult.Available(manifest)

        val bytes = runCatching { source.download(manifest.url) }.getOrElse { return classify(it) }
        // A size of zero or less turns off the length check, and an empty sha256 turns off the
        // hash check. When a hash is given, hex case is ignored.
        if (manifest.size > 0 && bytes.size.toLong() != manifest.size) {
            return OtaResult.Failed("下载字节数与清单不符：清单 ${manifest.size}，实际 ${bytes.size}")
        }
        if (manifest.sha256.isNotEmpty() && !Sha256.hex(bytes).equals(manifest.sha256, ignoreCase = true)) {
            // 内容校验不符：丢弃该字节
            return OtaResult.Failed("下载内容 sha256 与清单不符（清单 ${manifest.sha256.take(16)}…）")
        }
        // Only the package's own dataVersion is read here. Any deeper validation is left to the
        // installer.
        val packed = runCatching { DataPackage.readManifest(bytes).dataVersion }.getOrElse {
            // brief keeps the first non-blank line of the message, trimmed. A 100-character line
            // becomes its first 79 characters plus an ellipsis, 80 in all.
            return OtaResult.Failed(
                "下载内容不是有效的数据包：${brief(it.message ?: it::class.simpleName ?: "未知错误")}",
            )
        }
        if (packed != manifest.dataVersion) {
            return OtaResult.Failed(
                "服务端清单与包内版本不一致（清单 ${manifest.dataVersion}，包内 $packed）",
            )
        }

        // When currentVersion is null or empty, the previous-version field of Updated gets a
        // placeholder label instead of a blank.
        return runCatching { PackageInstaller(store).install(bytes) }.fold(
            onSuccess = { OtaResult.Updated(currentVersion.orEmpty().ifEmpty { "（无）" }, it.dataVersion, it.records) },
            onFailure = { OtaResult.Failed("安装失败：${brief(it.message ?: it::class.simpleName ?: "未知错误")}") },
        )
    }

    /**
     * Only OtaHttpException keeps its message for the user. Every other throwable, whatever its
     * cause, is reported as Offline.
     */
    private fun classify(error: Throwable): OtaResult = when (error) {
        // 非 2xx 有 HTTP 响应——下载节点在却服务错误，如实报出，不伪装成断网
        is OtaHttpException -> OtaResult.Failed(brief(error.message.orEmpty()))
        // 其余网络异常（断网/超时/DNS）——数据原封不动
        else -> OtaResult.Offline
    }
}

/** 面向用户的简短错误摘要：取首个非空行并限长。 */
internal fun brief(text: String, max: Int = 80): String = text.lineSequence()
    .map { it.trim() }
    .firstOrNull { it.isNotEmpty() }
    ?.let { if (it.length <= max) it else it.take(max - 1) + "…" }
    ?: "未知错误"
