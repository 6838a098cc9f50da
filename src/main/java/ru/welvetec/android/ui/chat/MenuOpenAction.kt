package ru.welvetec.android.ui.chat

import androidx.compose.runtime.MutableState
import ru.welvetec.core.model.Message

/** Message-menu action that opens the context menu for this message. */
internal class MenuOpenAction(
    private val message: Message,
    private val menuMessageId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // localId when present, else id, the same key MenuVisibilityHandler compares against.
        menuMessageId.value = message.localId ?: message.id
    }
}
