package app.elteria.ui.search

/** Maps a list index to the key of the item at that index. */
internal class ItemKeyLookup<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {

    /**
     * The index must lie within items; an index past the end throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
