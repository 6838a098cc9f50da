package ru.welvetec.android.ui.chat

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import ru.welvetec.core.model.Message

/** Menu action that copies the plain body of a message to the clipboard. */
internal class CopyMessageAction(
    private val clipboard: ClipboardManager,
    private val message: Message,
) : () -> Unit {
    override fun invoke() {
        // When ForwardCodec.body yields null, the raw content is copied unchanged.
        clipboard.setText(AnnotatedString(ForwardCodec.body(message.content) ?: message.content))
    }
}
