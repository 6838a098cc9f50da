/*
 * Clears a message highlight after 1400 ms, only if highlightId still holds request.messageId, so
 * a newer highlight survives.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

private suspend fun clearHighlightAfterDelay(
    request: MessageJump,
    highlightId: MutableState<String?>,
) {
    delay(1400)

    if (highlightId.value == request.messageId) {
        highlightId.value = null
    }
}
