/*
 * Looks up a track's key by its list index; an index outside the list throws.
 */
package ru.welvetec.android.ui.music

private class PlaylistItemsKeyAt(
    private val key: (PlaylistTrack) -> Any,
    private val items: List<PlaylistTrack>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
