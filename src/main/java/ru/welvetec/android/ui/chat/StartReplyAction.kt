/*
 * No-argument callback that, when invoked, passes its captured message to viewModel.startReply.
 */
package ru.welvetec.android.ui.chat

import ru.welvetec.core.model.Message

internal class StartReplyAction(
    private val viewModel: ChatViewModel,
    private val message: Message
) : () -> Unit {
    override fun invoke() {
        viewModel.startReply(message)
    }
}
