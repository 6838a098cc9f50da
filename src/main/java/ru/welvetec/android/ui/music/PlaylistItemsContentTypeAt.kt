/*
 * Turns a per-track content-type function into a lookup by list index; an index outside the list
 * throws.
 */
package ru.welvetec.android.ui.music

private class PlaylistItemsContentTypeAt(
    private val contentType: (PlaylistTrack) -> Any?,
    private val items: List<PlaylistTrack>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
