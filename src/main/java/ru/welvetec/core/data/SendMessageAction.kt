/*
 * Stores an outgoing message locally: the optimistic copy is upserted as an owned message row,
 * then an outbox entry is queued for sending.
 */
package ru.welvetec.core.data

import ru.welvetec.core.database.OutboxEntity
import ru.welvetec.core.database.toEntity
import ru.welvetec.core.model.Message

internal class SendMessageAction(
    private val repository: MessageRepository,
    private val optimistic: Message,
    private val owner: String,
    private val localId: String,
    private val chatId: String,
    private val content: String,
    private val replyToId: String?,
    private val createdAt: String
) {
    suspend operator fun invoke() {
        repository.messageDao.upsert(optimistic.toEntity(owner))
        // The entry carries the same localId and starts fresh: zero attempts, no error, not in
        // flight.
        repository.outboxDao.put(
            OutboxEntity(
                localId = localId,
                accountId = owner,
                chatId = chatId,
                content = content,
                replyToId = replyToId,
                createdAt = createdAt,
                attempts = 0,
                lastError = null,
                inFlight = false
            )
        )
    }
}
