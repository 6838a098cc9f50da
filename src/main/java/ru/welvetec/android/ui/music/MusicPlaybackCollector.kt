/*
 * Collects playback snapshots and keeps the model's ticker field as the single handle to a
 * viewModelScope coroutine that refreshes the controller while playing.
 */
package ru.welvetec.android.ui.music

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

// Запускает тикер при воспроизведении и останавливает его на паузе; контроллер обновляется раз в 100 мс.
internal class MusicPlaybackCollector(
    private val model: MusicViewModel
) : FlowCollector<PlaybackSnapshot> {
    override suspend fun emit(value: PlaybackSnapshot) {
        // A repeated playing snapshot reuses a still-active ticker instead of launching a second
        // one.
        if (value.isPlaying && (model.ticker == null || model.ticker?.isActive != true)) {
            model.ticker = model.viewModelScope.launch {
                while (true) {
                    // The loop ends only through cancellation, which delay observes.
                    delay(100)
                    model.controller.refresh()
                }
            }
        } else if (!value.isPlaying) {
            // Clearing the field lets the next playing snapshot start a new ticker.
            model.ticker?.cancel()
            model.ticker = null
        }
    }
}
