/*
 * Writes each combined state straight into the model's backing _state, replacing the previous
 * value.
 */
package ru.welvetec.android.ui.music

import kotlinx.coroutines.flow.FlowCollector

// Публикует итоговое состояние в StateFlow экрана.
internal class MusicStateCollector(
    private val model: MusicViewModel
) : FlowCollector<MusicUiState> {
    override suspend fun emit(value: MusicUiState) {
        model._state.value = value
    }
}
