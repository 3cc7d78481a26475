package app.elteria.data.ota

/**
 * 一次 App 自更新检查的结论。
 */
sealed interface AppUpdateCheck {
    /** 清单里 versionCode 比当前装的新——这一份就是该下的新版。 */
    data class Available(val manifest: app.elteria.model.AppManifest) : AppUpdateCheck

    /** 清单版本不新于当前 App。 */
    data object UpToDate : AppUpdateCheck

    /** 拉取清单时出现非 HTTP 层的错误（如网络不可达）——本轮没查到。 */
    data object Offline : AppUpdateCheck

    /** 拉取或读取清单失败的原因。 */
    data class Failed(val reason: String) : AppUpdateCheck
}
