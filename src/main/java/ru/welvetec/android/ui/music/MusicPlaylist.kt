/*
 * Serializable value holding a playlist's id, name and track list.
 */
package ru.welvetec.android.ui.music

import kotlinx.serialization.Serializable

/**
 * Omitted tracks decode as an empty list.
 */
@Serializable
data class MusicPlaylist(
    val id: String,
    val name: String,
    val tracks: List<PlaylistTrack> = emptyList()
)
