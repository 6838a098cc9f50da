/*
 * Holds one track's id, media URI, display metadata and optional artwork URI.
 */
package ru.welvetec.android.ui.music

data class PlayableTrack(
    val id: String,
    val uri: String,
    val title: String,
    val artist: String,
    val album: String,
    val artworkUri: String?,
)
