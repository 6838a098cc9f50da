/*
 * Turns a list index into a key by passing that item to key.
 */
package ru.welvetec.android.ui.music

class MusicItemsKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
