package app.elteria.data.settings

/**
 * 设置持久化边界。
 */
interface SettingsStore {
    /** 读取当前设置。 */
    suspend fun load(): AppSettings

    /** 全量写回 [settings]。 */
    suspend fun save(settings: AppSettings)
}
