/*
 * Immutable snapshot the chat screen draws from: messages, pinned items, composer mode, paging and
 * connection flags, upload and mutation errors, pending delete undo, and typing users. Title and
 * read status are computed from the optional summary and the viewer's id.
 */
package ru.welvetec.android.ui.chat

import ru.welvetec.core.model.ChatSummary
import ru.welvetec.core.model.Message
import ru.welvetec.core.model.isReadByOther
import ru.welvetec.core.network.socket.SocketState

data class ChatUiState(
    val chatId: String = "",
    val summary: ChatSummary? = null,
    val selfId: String = "",
    val messages: List<Message> = emptyList(),
    val pinned: List<Message> = emptyList(),
    val composing: Composing = Composing.New,
    val loadingOlder: Boolean = false,
    val hasMoreHistory: Boolean = true,
    val offline: Boolean = false,
    val reconnecting: Boolean = false,
    val serverUnavailable: Boolean = false,
    val uploading: Boolean = false,
    val mediaError: Boolean = false,
    val failedMediaName: String? = null,
    val mutationError: String? = null,
    val mutationErrorRes: Int? = null,
    val deleteUndo: DeleteUndo? = null,
    val connection: SocketState = SocketState.Disconnected,
    val typingUserIds: Set<String> = emptySet(),
) {
    /**
     * Before the summary loads, the title is an empty string rather than null.
     */
    val title: String get() = summary?.titleFor(selfId).orEmpty()
    /**
     * Without a summary, an empty reads list is passed to isReadByOther.
     */
    fun isRead(message: Message): Boolean =
        message.isReadByOther(selfId, summary?.reads.orEmpty())
}
