/*
 * Key function that ignores its argument and always returns null.
 */
package ru.welvetec.android.ui.music

object MusicItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(ignored: Any?): Any? = null
}
