package app.elteria.data

/** Case-insensitive [contains]; an empty [other] always matches. */
private fun String.containsIgnoreCase(other: String): Boolean =
    other.isEmpty() || contains(other, ignoreCase = true)
