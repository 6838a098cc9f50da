package ru.welvetec.android.ui.chats

import ru.welvetec.core.data.ChatListItem
import ru.welvetec.core.data.SyncStatus
import ru.welvetec.core.network.socket.SocketState

/**
 * Derived flags check internetAvailable first, so without internet only offline is true and socket
 * or sync errors are masked. With internet, reconnecting and serverUnavailable can both be true at
 * once.
 */
data class ChatListUiState(
    val items: List<ChatListItem> = emptyList(),
    val query: String = "",
    val showArchived: Boolean = false,
    val status: SyncStatus = SyncStatus.Idle,
    val connection: SocketState = SocketState.Disconnected,
    val internetAvailable: Boolean = true,
    val typingByChat: Map<String, Set<String>> = emptyMap(),
    val selfId: String? = null,
    val discovery: DiscoveryUiState = DiscoveryUiState(),
    /** chatId → превью неотправленного черновика. */
    val draftPreviews: Map<String, String> = emptyMap(),
) {
    /** Нет интернета. */
    val offline: Boolean get() = !internetAvailable
    /** Интернет есть, а сокет отключён с ошибкой или подключается заново. */
    val reconnecting: Boolean get() = internetAvailable && (connection is SocketState.Down || connection == SocketState.Connecting)
    /** Интернет есть, а статус синхронизации — Offline. */
    val serverUnavailable: Boolean get() = internetAvailable && status == SyncStatus.Offline
}
