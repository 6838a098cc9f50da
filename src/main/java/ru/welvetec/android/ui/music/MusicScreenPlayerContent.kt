/*
 * Renders the full-screen player for the current track from the shared MusicUiState, passing
 * playback position, lyrics, shuffle, repeat and error details through to MusicPlayer. Playback
 * commands go straight to MusicViewModel, while close, queue and sleep actions only change the
 * three MutableState flags held by the caller, which is how other panels get opened or this one
 * hidden.
 */
package ru.welvetec.android.ui.music

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class MusicScreenPlayerContent(
    private val state: State<MusicUiState>,
    private val viewModel: MusicViewModel,
    private val playerOpen: MutableState<Boolean>,
    private val queueOpen: MutableState<Boolean>,
    private val sleepOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // When nothing is playing the function returns before composing anything, so the animated
        // scope shows empty content.
        val current = state.value.nowPlaying ?: return
        // Each callback sits in remember so MusicPlayer gets the same lambda instance across
        // recompositions; sleepActive is true whenever any sleep deadline is set.
        MusicPlayer(
            track = current,
            isPlaying = state.value.playback.playWhenReady,
            positionMs = state.value.playback.positionMs,
            durationMs = state.value.playback.durationMs,
            onToggle = remember(viewModel) { viewModel::toggle },
            onPrevious = remember(viewModel) { viewModel::previous },
            onNext = remember(viewModel) { viewModel::next },
            onSeek = remember(viewModel) { viewModel::seekTo },
            onClose = remember(playerOpen) { { playerOpen.value = false } },
            error = state.value.playback.error,
            buffering = state.value.playback.buffering,
            onRetry = remember(viewModel) { viewModel::retryPlayback },
            lyrics = state.value.lyrics,
            lyricsLoading = state.value.lyricsLoading,
            onRetryLyrics = remember(viewModel) { viewModel::retryLyrics },
            hasNext = state.value.playback.hasNext,
            hasPrevious = state.value.playback.hasPrevious,
            onQueue = remember { { queueOpen.value = true } },
            shuffle = state.value.playback.shuffle,
            repeatMode = state.value.playback.repeatMode,
            sleepActive = state.value.sleepDeadline != null,
            onShuffle = remember(viewModel) { viewModel::toggleShuffle },
            onRepeat = remember(viewModel) { viewModel::cycleRepeat },
            onSleep = remember { { sleepOpen.value = true } },
        )
    }
}
