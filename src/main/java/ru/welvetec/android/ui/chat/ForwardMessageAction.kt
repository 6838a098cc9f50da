package ru.welvetec.android.ui.chat

import androidx.compose.runtime.MutableState
import ru.welvetec.core.model.Message

/** Menu action that marks this message as the one being forwarded. */
internal class ForwardMessageAction(
    private val message: Message,
    private val forwarding: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        // Replaces any message already being forwarded; only one is held.
        forwarding.value = message
    }
}
