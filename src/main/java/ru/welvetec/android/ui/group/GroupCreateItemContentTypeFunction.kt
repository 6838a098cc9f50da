/*
 * Maps a list index to the content type computed for the item at that index.
 */
package ru.welvetec.android.ui.group

class GroupCreateItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
