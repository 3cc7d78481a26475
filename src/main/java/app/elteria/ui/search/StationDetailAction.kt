package app.elteria.ui.search

import app.elteria.data.StationMatch

/** Click action of a search result row: opens the detail for [match]. */
internal class StationDetailAction(
    private val onOpenDetail: (StationMatch) -> Unit,
    private val match: StationMatch,
) : () -> Unit {

    override fun invoke() {
        // Passes the match captured at construction, not one looked up at click time.
        onOpenDetail(match)
    }
}
