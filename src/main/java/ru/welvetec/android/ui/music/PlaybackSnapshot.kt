/*
 * Immutable snapshot of player state: connection, current track, position, queue, shuffle, repeat,
 * buffering, error and metadata. The defaults describe a disconnected player with no track and an
 * empty queue.
 */
package ru.welvetec.android.ui.music

data class PlaybackSnapshot(
    val connected: Boolean = false,
    val trackId: String? = null,
    val isPlaying: Boolean = false,
    val playWhenReady: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val queue: List<QueuedTrack> = emptyList(),
    val shuffle: Boolean = false,
    val repeatMode: Int = 0,
    val buffering: Boolean = false,
    val error: String? = null,
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val artworkUri: String? = null,
    val hasNext: Boolean = false,
    val hasPrevious: Boolean = false,
)
