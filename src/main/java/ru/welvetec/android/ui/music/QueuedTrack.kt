/*
 * Plain queue entry holding a track's id, title, artist and optional artwork URI.
 */
package ru.welvetec.android.ui.music

data class QueuedTrack(
    val id: String,
    val title: String,
    val artist: String,
    val artworkUri: String?,
)
