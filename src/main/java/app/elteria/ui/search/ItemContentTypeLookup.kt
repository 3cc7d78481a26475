package app.elteria.ui.search

/** Maps a list index to the content type of the item at that index. */
internal class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {

    /**
     * Same bounds rule as the key lookup; the type comes from the item at index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
