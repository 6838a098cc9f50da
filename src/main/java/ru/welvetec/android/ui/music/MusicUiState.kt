/*
 * Holds one immutable snapshot of the music UI's state: library and catalog lists, search, lyrics,
 * offline downloads, playback, playlists and the sleep deadline. Its computed nowPlaying joins the
 * playback snapshot with the library so the UI can show the current track even when it is not in
 * the library.
 */
package ru.welvetec.android.ui.music

import ru.welvetec.core.network.api.MusicCatalogTrack
import ru.welvetec.core.network.api.MusicLyricsResult
import ru.welvetec.core.network.api.MusicTrack

data class MusicUiState(
    val library: List<MusicTrack> = emptyList(),
    val catalog: List<MusicCatalogTrack> = emptyList(),
    val query: String = "",
    val provider: String = "deezer",
    val searching: Boolean = false,
    val loading: Boolean = true,
    val searchFailed: Boolean = false,
    val lyrics: MusicLyricsResult? = null,
    val lyricsLoading: Boolean = false,
    val offline: Boolean = false,
    val busyTrackId: String? = null,
    val uploading: Boolean = false,
    val messageRes: Int? = null,
    /** A message text that has no string resource, such as the player's error. */
    val message: String? = null,
    val refreshing: Boolean = false,
    /** Offline copies by track id: progress from 0 to 1 while downloading, 1 once kept. */
    val downloads: Map<String, Float> = emptyMap(),
    val playback: PlaybackSnapshot = PlaybackSnapshot(),
    val playlists: List<MusicPlaylist> = emptyList(),
    val sleepDeadline: Long? = null,
) {
    /**
     * Prefers the library entry whose id equals playback.trackId; failing that, and when a trackId
     * is set, builds a MusicTrack from the snapshot's title, artist, album and artwork.
     */
    val nowPlaying: MusicTrack?
        get() = library.firstOrNull { it.id == playback.trackId }
            ?: playback.trackId?.let { trackId ->
                MusicTrack(
                    id = trackId,
                    title = playback.title,
                    artist = playback.artist,
                    album = playback.album,
                    artworkUrl = playback.artworkUri,
                )
            }
}
