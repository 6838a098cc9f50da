package ru.welvetec.android.ui.chat

import ru.welvetec.core.model.Message

/** Menu action that flips this message's pinned state via the viewmodel. */
internal class TogglePinAction(private val viewModel: ChatViewModel, private val message: Message) : () -> Unit {
    /**
     * The resulting pinned state is decided by ChatViewModel.togglePin, not here.
     */
    override fun invoke() = viewModel.togglePin(message)
}
