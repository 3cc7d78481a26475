package app.elteria.data

/**
 * The result of a local search. totalMatched counts every match; liveMatched counts only the
 * live matches.
 */
data class SearchResult(
    val totalMatched: Int,
    val liveMatched: Int,
    val matches: List<StationMatch>,
)
