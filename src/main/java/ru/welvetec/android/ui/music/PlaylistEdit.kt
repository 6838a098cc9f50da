/*
 * Holds the input for a playlist edit: an existing playlist, a first track, both, or neither.
 */
package ru.welvetec.android.ui.music

import ru.welvetec.core.network.api.MusicTrack

internal data class PlaylistEdit(
    val existing: MusicPlaylist? = null,
    val firstTrack: MusicTrack? = null,
)
