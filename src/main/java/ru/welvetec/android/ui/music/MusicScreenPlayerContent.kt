package ru.welvetec.android.ui.music

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

private class MusicScreenPlayerContent(
    private val state: State<MusicUiState>,
    private val viewModel: MusicViewModel,
    private val playerOpen: MutableState<Boolean>,
    private val queueOpen: MutableState<Boolean>,
    private val sleepOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // With nothing playing the player renders nothing, so a null nowPlaying needs no
        // placeholder.
        val current = state.value.nowPlaying ?: return
        // Callbacks are remembered and keyed on their owner, so MusicPlayer gets the same
        // instances across recompositions and a new one only when viewModel or playerOpen changes.
        // sleepTimerActive is derived: any non-null deadline counts as active.
        MusicPlayer(
            track = current,
            isPlaying = state.value.playback.playWhenReady,
            positionMs = state.value.playback.positionMs,
            durationMs = state.value.playback.durationMs,
            onPlayPause = remember(viewModel) { viewModel::onPlayPause },
            onSkipPrevious = remember(viewModel) { viewModel::onSkipPrevious },
            onSkipNext = remember(viewModel) { viewModel::onSkipNext },
            onSeek = remember(viewModel) { viewModel::onSeek },
            onClose = remember(playerOpen) { { playerOpen.value = false } },
            playbackError = state.value.playback.error,
            isBuffering = state.value.playback.buffering,
            onRetry = remember(viewModel) { viewModel::onRetry },
            lyrics = state.value.lyrics,
            lyricsLoading = state.value.lyricsLoading,
            onLoadLyrics = remember(viewModel) { viewModel::loadLyricsForNowPlaying },
            hasNext = state.value.playback.hasNext,
            hasPrevious = state.value.playback.hasPrevious,
            onOpenQueue = remember { { queueOpen.value = true } },
            shuffleEnabled = state.value.playback.shuffle,
            repeatMode = state.value.playback.repeatMode,
            sleepTimerActive = state.value.sleepDeadline != null,
            onToggleShuffle = remember(viewModel) { viewModel::onToggleShuffle },
            onCycleRepeatMode = remember(viewModel) { viewModel::onCycleRepeatMode },
            onOpenSleepTimer = remember { { sleepOpen.value = true } },
        )
    }
}
