package ru.welvetec.android.ui.chat

import androidx.compose.runtime.MutableState
import ru.welvetec.core.model.Message

/** Menu action that stages this message for deletion. */
internal class DeleteAskAction(
    private val message: Message,
    private val deleteAsk: MutableState<List<Message>?>,
) : () -> Unit {
    override fun invoke() {
        // Replaces any staged list with this single message instead of appending.
        deleteAsk.value = listOf(message)
    }
}
