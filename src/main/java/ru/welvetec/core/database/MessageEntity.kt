/*
 * Room row for one chat message, keyed by account plus server id so the same id can appear under
 * different accounts; the attachment and reaction lists go through WelveTecConverters.
 */
package ru.welvetec.core.database

import androidx.room.Entity
import androidx.room.Index

/**
 * In the unique (accountId, localId) index, SQLite treats NULL values as distinct, so any number
 * of rows with a null localId can share an account.
 */
@Entity(
    tableName = "messages",
    primaryKeys = ["accountId", "id"],
    indices = [Index(value = ["accountId", "chatId", "createdAt"]), Index("accountId", "localId", unique = true)],
)
data class MessageEntity(
    val accountId: String,
    val id: String,
    val chatId: String,
    val senderId: String,
    val content: String,
    val isEdited: Boolean,
    val isPinned: Boolean,
    val replyToId: String?,
    val createdAt: String,
    val attachments: List<AttachmentJson>,
    val reactions: List<ReactionJson>,
    val delivery: String,
    val localId: String?,
)
