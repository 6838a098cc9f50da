package ru.welvetec.core.database

/**
 * Pairs an inbox chat with its newest message, which may be null.
 */
data class InboxMessageState(val inboxChatId: String, val latest: MessageEntity?, val unreadCount: Int)
