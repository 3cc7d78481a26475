/*
 * Keeps settings in one mutable field; save replaces the whole object, and load returns it.
 */
package app.elteria.data.settings

/**
 * 纯内存设置仓库。
 */
class InMemorySettingsStore(
    private var settings: AppSettings = AppSettings(),
) : SettingsStore {
    override suspend fun load(): AppSettings = settings

    override suspend fun save(settings: AppSettings) {
        this.settings = settings
    }
}
