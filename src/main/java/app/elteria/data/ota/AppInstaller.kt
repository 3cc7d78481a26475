package app.elteria.data.ota

import app.elteria.model.AppManifest

/**
 * App 自更新的安装器——把清单指向的新版 APK 下下来、交给系统包安装器装上。
 */
interface AppInstaller {
    /**
     * 下载并安装。[onProgress] 接收下载进度。
     */
    suspend fun downloadAndInstall(
        manifest: AppManifest,
        onProgress: (Float) -> Unit = {},
    ): AppInstallOutcome

    /** 打开"允许安装未知应用"的系统设置页。 */
    fun openInstallPermissionSettings()
}
