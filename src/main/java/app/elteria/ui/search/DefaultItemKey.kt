package app.elteria.ui.search

/** Default item key of the search list: no key. */
internal object DefaultItemKey : (Any?) -> Nothing? {

    /**
     * A null key lets the lazy list fall back to the item's position.
     */
    override fun invoke(value: Any?): Nothing? = null
}
