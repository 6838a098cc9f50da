package ru.welvetec.android.ui.chat

import ru.welvetec.core.model.Message

/** Menu action that retries this message by its local id, if it has one. */
internal class RetryMessageAction(
    private val message: Message,
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        // Does nothing for a message without a localId.
        message.localId?.let { viewModel.retry(it) }
    }
}
