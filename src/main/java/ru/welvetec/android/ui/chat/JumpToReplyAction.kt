package ru.welvetec.android.ui.chat

import ru.welvetec.core.model.Message

/** Menu action that jumps to the message this one replies to. */
internal class JumpToReplyAction(
    private val jumpTo: (String?) -> Unit,
    private val message: Message,
) : () -> Unit {
    override fun invoke() {
        // Passes null when the message is not a reply.
        jumpTo(message.replyTo?.id)
    }
}
