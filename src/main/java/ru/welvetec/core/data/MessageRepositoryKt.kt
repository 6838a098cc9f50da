/*
 * Turns a queued outbox row into the JSON send body, carrying its local id as clientMessageId.
 */
@file:JvmName("MessageRepositoryKt")

package ru.welvetec.core.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.welvetec.core.database.OutboxEntity

fun OutboxEntity.sendPayload(): JsonObject {
    return buildJsonObject {
        put("chatId", chatId)
        put("content", content)
        put("clientMessageId", localId)
        // Omits replyToId entirely when absent.
        replyToId?.let { put("replyToId", it) }
    }
}
