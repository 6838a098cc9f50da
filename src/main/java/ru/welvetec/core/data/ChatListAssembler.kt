package ru.welvetec.core.data

import ru.welvetec.core.database.ChatEntity
import ru.welvetec.core.database.InboxMessageState
import ru.welvetec.core.database.ReadStateEntity
import ru.welvetec.core.database.UserEntity
import ru.welvetec.core.model.ChatFlags

/** Builds the sorted chat list from the cached rows; see [ChatListCombiner]. */
@Suppress("FunctionName")
internal fun ChatListAssembler(
    archivedOnly: Boolean?,
    chats: List<ChatEntity>,
    users: List<UserEntity>,
    reads: List<ReadStateEntity>,
    flags: ChatFlags,
    previews: List<InboxMessageState>,
): List<ChatListItem> = ChatListCombiner(archivedOnly).combine(chats, users, reads, flags, previews)

/** Fixes the first argument of a five-argument-after-it function. */
internal fun <A, B, C, D, E, F, R> ((A, B, C, D, E, F) -> R).curry(first: A): (B, C, D, E, F) -> R =
    { b, c, d, e, f -> this(first, b, c, d, e, f) }
