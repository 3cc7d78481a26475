package app.elteria.ui.shell

import app.elteria.ui.components.TabIcon
import app.elteria.ui.i18n.StringTable

/**
 * The app's tabs. A tab doesn't carry its label; it is resolved through the active
 * [StringTable].
 */
enum class AppTab(val icon: TabIcon, val labelOf: (StringTable) -> String) {
    /**
     * Labels are looked up on each call, so switching the StringTable relabels every tab without
     * touching the enum.
     */
    IDENTIFY(TabIcon.IDENTIFY, { it.tabIdentify }),
    SEARCH(TabIcon.SEARCH, { it.tabSearch }),
    NEARBY(TabIcon.NEARBY, { it.tabNearby }),
    SETTINGS(TabIcon.SETTINGS, { it.tabSettings }),
}
