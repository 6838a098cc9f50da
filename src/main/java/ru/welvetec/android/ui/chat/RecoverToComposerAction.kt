package ru.welvetec.android.ui.chat

import ru.welvetec.core.model.Message

/** Menu action that moves this message back into the composer by its local id, if it has one. */
internal class RecoverToComposerAction(
    private val message: Message,
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        // A message lacking a localId is ignored; the viewmodel receives only the local id.
        message.localId?.let { viewModel.recoverToComposer(it) }
    }
}
