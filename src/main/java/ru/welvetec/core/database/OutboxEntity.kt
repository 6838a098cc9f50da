/*
 * Room row for the outbox table, unique per accountId and localId, holding chat content plus
 * attempts, lastError and inFlight.
 */
package ru.welvetec.core.database

import androidx.room.Entity
import androidx.room.Index

/**
 * The chatId index speeds queries filtering by chat.
 */
@Entity(tableName = "outbox", primaryKeys = ["accountId", "localId"], indices = [Index("chatId")])
data class OutboxEntity(
    val localId: String,
    val accountId: String,
    val retryable: Boolean = true,
    val chatId: String,
    val content: String,
    val replyToId: String?,
    val createdAt: String,
    val attempts: Int,
    val lastError: String?,
    val inFlight: Boolean,
)
