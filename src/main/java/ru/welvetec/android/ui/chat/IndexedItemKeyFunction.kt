package ru.welvetec.android.ui.chat

// Resolves the list key for the item at the given index.
class IndexedItemKeyFunction(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Passes both index and item to key; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
