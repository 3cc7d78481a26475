package app.elteria.ui.i18n

/**
 * Interface languages, one per table in StringTables.kt. [tag] is the BCP-47 tag that settings
 * store and the geocoder receives; [column] names the lookup CSV column read for this language;
 * [displayName] is the language's own name, as the settings picker lists it.
 */
enum class AppLanguage(val tag: String, val column: String, val displayName: String) {
    ZH_CN("zh-Hans", "zh_cn", "简体中文"),
    ZH_TW("zh-Hant", "zh_tw", "繁體中文"),
    EN("en", "en", "English"),
    FR("fr", "fr", "Français"),
    JA("ja", "ja", "日本語"),
    KO("ko", "ko", "한국어"),
    ES("es", "es", "Español"),
    DE("de", "de", "Deutsch"),
    ;

    companion object {
        /**
         * Resolves a stored or system tag, regional forms included ("en-GB", "zh-CN", "zh-Hant-TW");
         * null when no entry speaks its language.
         */
        fun fromTag(tag: String): AppLanguage? {
            val parts = tag.trim().replace('_', '-').lowercase().split('-')
            return when (parts[0]) {
                // Chinese: the script decides ("zh-Hant", "zh-Hans-HK"); without one, TW, HK and MO
                // read traditional and every other region simplified.
                "zh" -> when {
                    "hant" in parts -> ZH_TW
                    "hans" in parts -> ZH_CN
                    parts.any { it == "tw" || it == "hk" || it == "mo" } -> ZH_TW
                    else -> ZH_CN
                }
                else -> entries.firstOrNull { it.tag == parts[0] }
            }
        }

        /** As [fromTag], with [fallback] for a tag that no entry resolves. */
        fun fromTag(tag: String, fallback: AppLanguage): AppLanguage = fromTag(tag) ?: fallback
    }
}
