/*
 * Finds a message's list index and returns the cached index when present. Otherwise it asks the
 * view model to preload the message, returns null if that fails, then suspends until the index
 * appears in state.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.flow.first

private suspend fun findMessageIndex(
    viewModel: ChatViewModel,
    request: MessageJump,
    state: State<ChatUiState>,
): Int? {
    val cached = state.indexOfTarget(request)

    if (cached >= 0) {
        return cached
    }

    if (!viewModel.preloadMessage(request.messageId)) {
        return null
    }

    return snapshotFlow { state.indexOfTarget(request) }
        .first { it >= 0 }
}
