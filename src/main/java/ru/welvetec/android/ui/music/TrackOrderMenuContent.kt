/*
 * Builds the reorder-and-remove menu for one track, turning its position into optional up and down
 * actions for TrackOrderMenu.
 */
package ru.welvetec.android.ui.music

import androidx.compose.runtime.Composable

import ru.welvetec.android.R

internal class TrackOrderMenuContent(
    private val index: Int,
    private val onMoveTrack: (String, String, Int) -> Unit,
    private val selected: MusicPlaylist,
    private val track: PlaylistTrack,
    private val onRemoveTrack: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Moving is offered only where a neighbouring track exists in that direction.
        val moveUp = index.takeIf { it > 0 }?.let {
            {
                onMoveTrack(selected.id, track.id, -1)
            }
        }
        // Example: with three tracks lastIndex is 2, so the track at index 2 gets a null moveDown
        // and TrackOrderMenu receives no down action for it.
        val moveDown = index.takeIf { it < selected.tracks.lastIndex }?.let {
            {
                onMoveTrack(selected.id, track.id, 1)
            }
        }
        TrackOrderMenu(
            onUp = moveUp,
            onDown = moveDown,
            removeLabel = R.string.music_playlist_remove_track,
            onRemove = { onRemoveTrack(selected.id, track.id) },
        )
    }
}
