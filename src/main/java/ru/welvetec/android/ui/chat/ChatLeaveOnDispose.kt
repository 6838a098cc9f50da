package ru.welvetec.android.ui.chat

import androidx.compose.runtime.DisposableEffectResult

/** Покидает чат, когда экран чата уходит из композиции. */
class ChatLeaveOnDispose(
    private val viewModel: ChatViewModel,
    private val chatId: String?,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition. chatId is passed through even when null.
     */
    override fun dispose() {
        viewModel.leave(chatId)
    }
}
