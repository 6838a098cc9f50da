package ru.welvetec.android.ui.chat

import androidx.compose.runtime.DisposableEffectResult

/** Покидает чат, когда экран чата уходит из композиции. */
class ChatLeaveOnDispose(
    private val viewModel: ChatViewModel,
    private val chatId: String?,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition. A null chatId is passed as the empty id.
     */
    override fun dispose() {
        viewModel.leave(chatId.orEmpty())
    }
}
