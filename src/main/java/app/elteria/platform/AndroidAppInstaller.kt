/*
 * Downloads the update apk an AppManifest describes into the app cache, checks it against that
 * manifest, and hands it to the system installer. downloadAndInstall runs the steps in a fixed
 * order: clear the target file, download with progress, verify on the IO dispatcher, then launch
 * the installer on Main. A failed download or check deletes the file and returns Failed. A missing
 * install permission returns NeedInstallPermission, and the caller can follow it with
 * openInstallPermissionSettings.
 */
package app.elteria.platform

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import app.elteria.data.compress.Sha256
import app.elteria.data.ota.AppInstallOutcome
import app.elteria.data.ota.AppInstaller
import app.elteria.model.AppManifest
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * `AppInstaller` 的真实实现：下载新 apk → 校验 → 调起系统安装器确认。
 *
 * 流程：
 * 1. [updateDir] 下定位一个固定文件 `elteria-<versionName>.apk`（先删旧的同名，避免拼接）。
 * 2. [downloader] 拉新 apk 落盘。
 * 3. [verify] 校验：字节数一致 + sha256 与清单声明一致。
 *    任一不符即删文件 + [AppInstallOutcome.Failed]（不能装一个不完整/不可信的包）。
 * 4. [launchInstaller] 经 `FileProvider` 构造 `content://` Uri，在主线程调起系统安装确认页
 *    → [AppInstallOutcome.InstallerLaunched]。若未授予安装未知应用权限
 *    （`canRequestPackageInstalls()` 为 false）则返回 [AppInstallOutcome.NeedInstallPermission]。
 *
 * **安装结果不由 startActivity 返回值体现**：`startActivity` 只拉起安装确认页，
 * 用户最终点"安装"还是"取消"发生在系统页里。此处返回 [InstallerLaunched]，
 * 不代表安装已完成。
 */
class AndroidAppInstaller(
    private val activity: ComponentActivity,
    private val downloader: AppPackageDownloader,
) : AppInstaller {

    override suspend fun downloadAndInstall(
        manifest: AppManifest,
        onProgress: (Float) -> Unit,
    ): AppInstallOutcome {
        // The name passes through sanitize, so "2.1.0 beta" gives elteria-2.1.0beta.apk, and a
        // name with no kept characters gives elteria-latest.apk.
        val target = File(updateDir(), "elteria-${sanitize(manifest.versionName)}.apk")
        if (target.exists()) target.delete() // 清上次同名残留，避免拼接损坏的包

        try {
            downloader.downloadTo(manifest.url, target, onProgress)
        } catch (t: Throwable) {
            // Any Throwable takes this path, and the message falls back to the class name when the
            // exception has none.
            target.delete() // 失败不留半截 apk
            return AppInstallOutcome.Failed("下载失败：${t.message ?: t::class.simpleName}")
        }

        verify(target, manifest)?.let { reason ->
            target.delete()
            return AppInstallOutcome.Failed(reason)
        }

        // launchInstaller uses the activity and starts an activity, so it runs on Main.
        return withContext(Dispatchers.Main) { launchInstaller(target) }
    }

    override fun openInstallPermissionSettings() {
        // 跳到"允许安装未知应用"该应用的那一页；用户授权后可再触发安装。
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${activity.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { activity.startActivity(intent) } // 启动失败则静默忽略
    }

    // ── verify ──

    /** 返回 null 表示通过；否则是面向用户的失败原因。字节数 + sha256 双校验（IO，挂 Dispatchers.IO）。 */
    private suspend fun verify(file: File, manifest: AppManifest): String? = withContext(Dispatchers.IO) {
        if (!file.isFile) return@withContext "下载的文件不存在"
        // A size of zero or less skips this check, and an empty sha256 skips hashing, so a
        // manifest with neither passes as long as the file exists.
        if (manifest.size > 0 && file.length() != manifest.size) {
            return@withContext "字节数与清单不符：清单 ${manifest.size}，实际 ${file.length()}"
        }
        if (manifest.sha256.isNotEmpty()) {
            // sha256：与清单声明一致才算完整可信。
            val actual = Sha256.hex(file.readBytes())
            // The whole apk is read into memory before hashing, and hex case is ignored; the
            // message shows only the first 12 characters of each digest.
            if (!actual.equals(manifest.sha256, ignoreCase = true)) {
                return@withContext "sha256 与清单不符（清单 ${manifest.sha256.take(12)}…，实际 ${actual.take(12)}…）"
            }
        }
        null
    }

    // ── launch installer ──

    private fun launchInstaller(file: File): AppInstallOutcome {
        // 须已授予"安装未知应用"权限，系统安装器才会装第三方 apk。
        if (!activity.packageManager.canRequestPackageInstalls()) {
            // The downloaded file is not deleted here, so it is still in place when the caller
            // asks for the permission.
            return AppInstallOutcome.NeedInstallPermission
        }
        return try {
            // The authority must match a FileProvider declared for this app, and the file must lie
            // under a path it exposes, or getUriForFile throws and the catch returns Failed.
            val uri: Uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                file,
            )
            // The read grant lets the installer open the content Uri.
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_MIME)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
            // 只表示安装确认页已拉起，最终结果在系统页里决定。
            AppInstallOutcome.InstallerLaunched
        } catch (t: Throwable) {
            AppInstallOutcome.Failed("调起安装器失败：${t.message ?: t::class.simpleName}")
        }
    }

    /**
     * The directory is created on each call if it does not already exist.
     */
    private fun updateDir(): File = File(activity.cacheDir, "update").apply { mkdirs() }

    /** 文件名只留安全字符，防 versionName 注入路径分隔符。 */
    private fun sanitize(versionName: String): String =
        versionName.filter { it.isLetterOrDigit() || it == '.' || it == '-' }.ifEmpty { "latest" }

    private companion object {
        const val APK_MIME = "application/vnd.android.package-archive"
    }
}
