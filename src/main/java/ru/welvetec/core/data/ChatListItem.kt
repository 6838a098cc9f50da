package ru.welvetec.core.data

import ru.welvetec.core.model.ChatSummary

/**
 * One row of the chat list: the summary with this account's unread count, pin, archive and mute
 * state, and the time of its latest activity (Long.MIN_VALUE when unknown).
 */
data class ChatListItem(
    val summary: ChatSummary,
    val unreadCount: Int = 0,
    val pinned: Boolean = false,
    val archived: Boolean = false,
    val muted: Boolean = false,
    val activityMillis: Long = Long.MIN_VALUE,
)
