/*
 * No-argument callback that, when invoked, passes its captured message to viewModel.startEdit.
 */
package ru.welvetec.android.ui.chat

import ru.welvetec.core.model.Message

internal class StartEditAction(
    private val viewModel: ChatViewModel,
    private val message: Message
) : () -> Unit {
    override fun invoke() {
        viewModel.startEdit(message)
    }
}
