/*
 * Decides whether another member has read a message you sent, by comparing ISO-8601 instants; an
 * unparsable timestamp never counts as a read.
 */
package ru.welvetec.core.model

import java.time.Instant

/**
 * Yours, sent, and some other member has lastReadAt >= message.createdAt.
 */
fun Message.isReadByOther(selfId: String, reads: List<ChatReadState>): Boolean {
    if (selfId.isBlank() || senderId != selfId || delivery != DeliveryState.Sent) return false
    val sentAt = runCatching { Instant.parse(createdAt) }.getOrNull() ?: return false
    return reads.any { row ->
        row.userId != selfId &&
            runCatching {
                // Equal timestamps count as read, and a null lastReadAt counts as unread.
                !Instant.parse(row.lastReadAt ?: return@runCatching false)
                    .isBefore(sentAt)
            }.getOrDefault(false)
    }
}
