package app.elteria.data

/**
 * User-selectable search modes.
 */
enum class SearchMode { FREQUENCY, NAME, REGION, LANGUAGE }
