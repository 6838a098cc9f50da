/*
 * A hand-written map over a MusicUiState flow that does nothing until it is collected.
 */
package ru.welvetec.android.ui.music

import kotlin.Triple

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.welvetec.core.network.api.MusicTrack

// Поток троек (трек, длительность, поколение сессии) из состояния экрана.
internal class NowPlayingTripleFlow(
    private val upstream: Flow<MusicUiState>,
    private val model: MusicViewModel
) : Flow<Triple<MusicTrack?, Long, Long>> {
    override suspend fun collect(collector: FlowCollector<Triple<MusicTrack?, Long, Long>>) {
        // Each collect wraps the caller's collector and starts its own upstream collection.
        upstream.collect(NowPlayingTripleCollector(collector, model))
    }
}
