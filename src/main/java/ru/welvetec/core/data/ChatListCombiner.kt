/*
 * Turns stored chat, user, read-state and preview rows into list items and then orders them.
 * Lookup maps are built once per call, so each chat costs map reads rather than list scans.
 */
package ru.welvetec.core.data

import ru.welvetec.core.database.ChatEntity
import ru.welvetec.core.database.InboxMessageState
import ru.welvetec.core.database.ReadStateEntity
import ru.welvetec.core.database.UserEntity
import ru.welvetec.core.database.toModel
import ru.welvetec.core.model.ChatFlags

internal class ChatListCombiner(
    private val archivedOnly: Boolean?,
) {
    /**
     * Pinned items come first, then the newest activity, ties by summary id. Missing or unparsable
     * times count as Long.MIN_VALUE and sort last.
     */
    fun combine(
        chats: List<ChatEntity>,
        users: List<UserEntity>,
        reads: List<ReadStateEntity>,
        flags: ChatFlags,
        previews: List<InboxMessageState>,
    ): List<ChatListItem> {
        // If two previews share a chat id, associateBy keeps the last one.
        val previewByChat = previews.associateBy { it.inboxChatId }
        val readsByChat = reads.groupBy { it.chatId }
        val userById = users.associate { it.id to it.toModel() }
        // Read once, so every chat's mute check compares against the same instant; an unparsable
        // muteUntil becomes Long.MIN_VALUE and never counts as a future mute.
        val now = System.currentTimeMillis()
        return chats.mapNotNull { entity ->
            val archived = entity.archived
            // A null filter keeps every chat, true keeps only archived chats, and false keeps only
            // unarchived ones.
            if (archivedOnly != null && archivedOnly != archived) return@mapNotNull null

            val readStates = readsByChat[entity.id].orEmpty().map { it.toModel() }
            val preview = previewByChat[entity.id]
            val lastMessage = preview?.latest?.toModel()
            // Member ids with no matching user row are dropped, so members can be shorter than
            // memberIds.
            val members = entity.memberIds.mapNotNull(userById::get)
            val chat = entity.toModel(members, lastMessage, readStates)
            // Unread count falls back to 0 when no preview exists. Activity is the later of
            // lastActivityAt and the last message time: a chat active at 10:00 whose last message
            // is at 10:05 gets 10:05, and one with neither time gets Long.MIN_VALUE.
            ChatListItem(
                summary = chat,
                unreadCount = preview?.unreadCount ?: 0,
                pinned = flags.pinned.contains(entity.id),
                archived = archived,
                muted = entity.muted || activityTime(entity.muteUntil) > now,
                activityMillis = listOfNotNull(entity.lastActivityAt, lastMessage?.createdAt)
                    .maxOfOrNull { activityTime(it) } ?: Long.MIN_VALUE,
            )
        }.sortedWith(
            ThenBySummaryIdComparator<ChatListItem>(
                ThenByActivityDescendingComparator<ChatListItem>(PinnedDescendingComparator<ChatListItem>()),
            ),
        )
    }
}
