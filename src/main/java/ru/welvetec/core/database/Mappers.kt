package ru.welvetec.core.database

import java.time.Instant

import ru.welvetec.core.model.Attachment
import ru.welvetec.core.model.ChatReadState
import ru.welvetec.core.model.ChatSummary
import ru.welvetec.core.model.DeliveryState
import ru.welvetec.core.model.Message
import ru.welvetec.core.model.Reaction
import ru.welvetec.core.model.User

fun UserEntity.toModel(): User = User(
    id = id,
    username = username,
    displayName = displayName,
    email = email,
    bio = bio,
    avatarUrl = avatarUrl,
    isOnline = isOnline,
    lastSeen = lastSeen,
    birthday = birthday,
    createdAt = createdAt,
    blockedByMe = blockedByMe,
    blockedMe = blockedMe
)

fun User.toEntity(accountId: String): UserEntity = UserEntity(
    accountId = accountId,
    id = id,
    username = username,
    displayName = displayName,
    email = email,
    bio = bio,
    avatarUrl = avatarUrl,
    isOnline = isOnline,
    lastSeen = lastSeen,
    birthday = birthday,
    createdAt = createdAt,
    blockedByMe = blockedByMe,
    blockedMe = blockedMe
)

/**
 * An unrecognised stored delivery name maps to Pending instead of throwing.
 */
fun MessageEntity.toModel(): Message = Message(
    id = id,
    chatId = chatId,
    senderId = senderId,
    content = content,
    isEdited = isEdited,
    isPinned = isPinned,
    replyToId = replyToId,
    createdAt = createdAt,
    attachments = attachments.map { a ->
        Attachment(a.id, a.url, a.type, a.name, a.mimeType, a.size)
    },
    reactions = reactions.map { Reaction(it.emoji, it.userId) },
    delivery = runCatching { DeliveryState.valueOf(delivery) }.getOrDefault(DeliveryState.Pending),
    localId = localId
)

fun Message.toEntity(accountId: String): MessageEntity = MessageEntity(
    accountId = accountId,
    id = id,
    chatId = chatId,
    senderId = senderId,
    content = content,
    isEdited = isEdited,
    isPinned = isPinned,
    replyToId = replyToId,
    createdAt = createdAt,
    attachments = attachments.map { a ->
        AttachmentJson(a.id, a.url, a.type, a.name, a.mimeType, a.size)
    },
    reactions = reactions.map { ReactionJson(it.emoji, it.userId) },
    delivery = delivery.name,
    localId = localId
)

/**
 * Only member ids are stored. Activity is the last message's createdAt, and it is null when there
 * is no last message.
 */
fun ChatSummary.toEntity(syncedAt: Long, accountId: String): ChatEntity = ChatEntity(
    accountId = accountId,
    id = id,
    isGroup = isGroup,
    name = name,
    type = type,
    description = description,
    avatarUrl = avatarUrl,
    myRole = myRole,
    memberIds = members.map { it.id },
    lastMessageId = lastMessage?.id,
    lastActivityAt = lastMessage?.createdAt,
    syncedAt = syncedAt,
    archived = archived,
    muted = muted,
    muteUntil = muteUntil,
    mentionsOnly = mentionsOnly,
    showPreview = showPreview
)

/**
 * Produces one row per reader of this chat. An empty reads list yields no rows.
 */
fun ChatSummary.readStateEntities(accountId: String): List<ReadStateEntity> =
    reads.map { ReadStateEntity(accountId, id, it.userId, it.lastReadAt) }

fun ChatEntity.toModel(
    members: List<User>,
    lastMessage: Message?,
    reads: List<ChatReadState>
): ChatSummary {
    return ChatSummary(
        id = id,
        isGroup = isGroup,
        name = name,
        type = type,
        description = description,
        avatarUrl = avatarUrl,
        myRole = myRole,
        members = memberIds.mapNotNull { memberId ->
            members.firstOrNull { it.id == memberId }
        },
        lastMessage = lastMessage,
        reads = reads,
        archived = archived,
        muted = muted,
        muteUntil = muteUntil,
        mentionsOnly = mentionsOnly,
        showPreview = showPreview
    )
}

fun ReadStateEntity.toModel(): ChatReadState = ChatReadState(userId, lastReadAt)

/**
 * Keeps the most recent known activity among this entity, the previously stored row of the same chat
 * and the newest stored message of the chat. Unparseable timestamps rank lowest.
 */
fun ChatEntity.preserveActivity(
    previous: ChatEntity?,
    newest: MessageEntity?
): ChatEntity {
    // The previous row and the newest message count only when they belong to the same account and
    // chat. A mismatched or null one is ignored.
    val candidates = listOfNotNull(
        lastActivityAt?.let { lastMessageId to it },
        previous
            ?.takeIf { it.accountId == accountId && it.id == id }
            ?.lastActivityAt
            ?.let { previous.lastMessageId to it },
        newest
            ?.takeIf { it.accountId == accountId && it.chatId == id }
            ?.let { it.id to it.createdAt }
    )
    // maxByOrNull keeps the first of equal maxima, so on a tie this entity beats the previous row,
    // which beats the newest message. With no candidates, the entity is returned unchanged.
    val latest = candidates.maxByOrNull { (_, stamp) ->
        runCatching { Instant.parse(stamp) }.getOrDefault(Instant.MIN)
    } ?: return this
    // Every field other than these two is taken from this entity, not from the previous row.
    return copy(
        lastMessageId = latest.first,
        lastActivityAt = latest.second
    )
}
