/*
 * Gives every track a null content type and ignores the track itself.
 */
package ru.welvetec.android.ui.music

private object PlaylistItemsNullContentType : Function1<PlaylistTrack, Nothing?> {
    override fun invoke(it: PlaylistTrack): Nothing? = null

}
