/*
 * Serializable playlist entry that converts to and from the network MusicTrack, carrying only id,
 * title, artist and artwork URL.
 */
package ru.welvetec.android.ui.music

import kotlinx.serialization.Serializable
import ru.welvetec.core.network.api.MusicTrack

@Serializable
data class PlaylistTrack(
    val id: String,
    val title: String,
    val artist: String,
    val artworkUrl: String? = null,
) {
    fun asMusicTrack(): MusicTrack =
        MusicTrack(
            id = id,
            title = title,
            artist = artist,
            artworkUrl = artworkUrl,
        )

    companion object {
        // A blank title is replaced by the file name, or by an empty string when the file name is
        // null, so title " " with fileName null yields "".
        fun from(track: MusicTrack): PlaylistTrack =
            PlaylistTrack(
                id = track.id,
                title = track.title.ifBlank { track.fileName.orEmpty() },
                artist = track.artist,
                artworkUrl = track.artworkUrl,
            )
    }
}
