package ru.welvetec.android.ui.chat

import androidx.compose.runtime.MutableState

/** Action that closes the message menu. */
@JvmInline
internal value class MenuCloseAction(private val menuMessageId: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Clears unconditionally, whichever message's menu is open.
        menuMessageId.value = null
    }
}
