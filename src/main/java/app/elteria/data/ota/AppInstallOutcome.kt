package app.elteria.data.ota

/**
 * 自更新安装的结果。安装本身交给系统包安装器——这里只走到"把安装器
 * 弹出来"这一步。
 */
sealed interface AppInstallOutcome {
    /** 已拉起系统包安装器。 */
    data object InstallerLaunched : AppInstallOutcome

    /** 缺"安装未知应用"授权——先去设置页授权，再重试即可。 */
    data object NeedInstallPermission : AppInstallOutcome

    /** 安装失败，附原因。 */
    data class Failed(val reason: String) : AppInstallOutcome
}
