/*
 * Maps each MusicUiState to nowPlaying and playback duration, then forwards the pair to the
 * wrapped collector.
 */
package ru.welvetec.android.ui.music

import kotlin.Triple

import kotlinx.coroutines.flow.FlowCollector

import ru.welvetec.core.network.api.MusicTrack

// Преобразует состояние в тройку: текущий трек, длительность и поколение сессии.
internal class NowPlayingTripleCollector(
    private val collector: FlowCollector<Triple<MusicTrack?, Long, Long>>,
    private val model: MusicViewModel
) : FlowCollector<MusicUiState> {
    override suspend fun emit(value: MusicUiState) {
        // The generation comes from the model, not the state, so it reflects the session at emit
        // time.
        val triple = Triple(value.nowPlaying, value.playback.durationMs, model.session.generation)
        collector.emit(triple)
    }
}
