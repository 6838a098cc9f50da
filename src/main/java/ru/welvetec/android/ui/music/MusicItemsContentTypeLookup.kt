/*
 * Turns a list index into a content type by passing the item at that index to contentType.
 */
package ru.welvetec.android.ui.music

class MusicItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
