/*
 * Pairs an inbox chat id with its unread count and its latest message, which is read from columns
 * prefixed latest_.
 */
package ru.welvetec.core.database

import androidx.room.Embedded

data class InboxMessageState(val inboxChatId: String, @Embedded(prefix = "latest_") val latest: MessageEntity?, val unreadCount: Int)
