/*
 * Each emission from any of the five outer sources, or from the four inner ones, rebuilds the
 * whole ChatUiState from their latest values. The inner combine folds the composer mode, paging,
 * the socket link paired with connectivity, and typing into one Editing value. This keeps both
 * levels within the typed combine overloads, which take at most five flows. The outer transform
 * then hides messages pending deletion, fills reply quotes and derives the connection flags.
 */
package ru.welvetec.android.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import ru.welvetec.core.data.SessionState
import ru.welvetec.core.network.socket.SocketState

// Merges messages, pinned messages, the chat summary, the session and the composer
// state into one UI state. An empty chat id emits the default state.
internal suspend fun chatStateFlow(collector: FlowCollector<ChatUiState>, chatId: String, model: ChatViewModel) {
    val flow: Flow<ChatUiState> = if (chatId.isEmpty()) flowOf(ChatUiState()) else combine(
        model.messages.observeMessages(chatId),
        model.messages.observePinned(chatId),
        model.chats.observeChat(chatId),
        model.session.state,
        combine(
            model.composing,
            model.paging,
            combine(model.realtime.connection, model.connectivity.online) { connection, online -> connection to online },
            model.realtime.typing,
        ) { composing, paging, link, typing ->
            ChatViewModel.Editing(composing, paging, link.first, typing.byChat[chatId] ?: emptySet(), link.second)
        },
    ) { messages, pinned, summary, sessionState, editing ->
        val selfId = (sessionState as? SessionState.SignedIn)?.user?.id.orEmpty()
        // A pending deletion is used only when matches accepts the signed-in id, the session
        // generation and this chat. Otherwise undo is null and no message or pin is hidden.
        val undo = editing.paging.deletion?.takeIf {
            it.matches(selfId, model.session.generation, chatId)
        }
        // Messages pending deletion are hidden until the deletion completes or is undone.
        val shownMessages = undo?.let { pending ->
            messages.filterNot { it.id in pending.ids }
        } ?: messages
        // The cache keeps only replyToId, so a reply's quote is taken from the chat's loaded
        // messages.
        val byId = messages.associateBy { it.id }
        // byId is built from the unfiltered list, so a reply can still quote a message hidden for
        // deletion. For example, a message with replyToId "m7" and a null replyTo gets m7 as its
        // quote if m7 is loaded, and stays unchanged if it is not.
        val visibleMessages = shownMessages.map { message ->
            message.replyToId?.takeIf { message.replyTo == null }?.let(byId::get)?.let { message.copy(replyTo = it) } ?: message
        }
        val visiblePinned = undo?.let { pending ->
            pinned.filterNot { it.id in pending.ids }
        } ?: pinned
        // Offline takes precedence over the other link flags. With no internet, offline is true
        // and both reconnecting and serverUnavailable are false, whatever the socket or paging
        // report.
        ChatUiState(
            chatId = chatId,
            summary = summary,
            selfId = selfId,
            messages = visibleMessages,
            pinned = visiblePinned,
            composing = editing.mode,
            loadingOlder = editing.paging.loading,
            hasMoreHistory = editing.paging.hasMore,
            offline = !editing.internetAvailable,
            reconnecting = editing.internetAvailable &&
                (editing.connection is SocketState.Down || editing.connection == SocketState.Connecting),
            serverUnavailable = editing.internetAvailable && editing.paging.offline,
            uploading = editing.paging.uploading,
            mediaError = editing.paging.mediaError,
            failedMediaName = editing.paging.failedMedia
                ?.takeIf { it.matches(
                    chatId,
                    model.session.selfId.orEmpty(),
                    model.session.generation,
                    model.mediaScope,
                ) }
                ?.file
                ?.name,
            mutationError = editing.paging.mutationError,
            mutationErrorRes = editing.paging.mutationErrorRes,
            deleteUndo = undo?.let { DeleteUndo(it.ids.size, it.secondsLeft) },
            connection = editing.connection,
            typingUserIds = editing.typing,
        )
    }
    // emitAll collects the combined flow, so this call suspends until that flow completes or the
    // collecting coroutine is cancelled.
    collector.emitAll(flow)
}
