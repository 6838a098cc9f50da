package ru.welvetec.android.ui.chat

import androidx.compose.runtime.State

/**
 * A pending scroll to the message [messageId]. Each jump is its own request, so asking for the same
 * message again restarts the jump.
 */
internal class MessageJump(val messageId: String)

/**
 * Index of the jump target in the newest-first order, which matches the message list's item index;
 * -1 while the message is not loaded.
 */
internal fun State<ChatUiState>.indexOfTarget(request: MessageJump): Int =
    value.messages.asReversed().indexOfFirst { it.id == request.messageId }
