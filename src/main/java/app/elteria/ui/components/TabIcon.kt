package app.elteria.ui.components

/** The four glyphs [TabIconGlyph] draws, one per tab. */
enum class TabIcon { IDENTIFY, SEARCH, NEARBY, SETTINGS }
