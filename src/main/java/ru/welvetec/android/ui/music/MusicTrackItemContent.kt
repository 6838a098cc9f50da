/*
 * Draws one track row of a lazy list. For an index, it reads the track from items and checks it
 * against the current playback state. It then hands the derived flags and the remembered action
 * objects to LibraryRow. Every call shares the same list, queued-id set, view model and states.
 */
package ru.welvetec.android.ui.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.welvetec.core.network.api.MusicTrack

class MusicTrackItemContent(
    private val items: List<*>,
    private val queuedIds: HashSet<*>,
    private val viewModel: MusicViewModel,
    private val state: State<MusicUiState>,
    private val trackDestinationState: MutableState<MusicTrack?>,
    private val deletingState: MutableState<MusicTrack?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Fails with ClassCastException unless the item at this index is a MusicTrack.
        val track = items[index] as MusicTrack
        val playback = state.value.playback
        val active = playback.trackId == track.id
        // The action objects stay the same across recompositions until the view model or track
        // changes.
        val onPlay = remember(viewModel, track) { TrackPlayAction(viewModel, track) }
        val onQueue = remember(viewModel, track) { TrackQueueAction(viewModel, track) }
        // Only the track is a key here; the delegate states are stable
        val onDestination = remember(track) { TrackDestinationAction(track, trackDestinationState) }
        val onDelete = remember(track) { TrackDeleteAction(track, deletingState) }
        // A paused active row gets active true and playing false. Queueing to connected is offered
        // only for rows that are not active.
        LibraryRow(
            track = track,
            active = active,
            playing = playback.playWhenReady && active,
            canQueueToConnected = playback.connected && !active,
            queued = queuedIds.contains(track.id),
            shuffleEnabled = playback.shuffle,
            onPlay = onPlay,
            onAddToQueue = onQueue,
            onChooseDestination = onDestination,
            onDelete = onDelete,
        )
    }
}
