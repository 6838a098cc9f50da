/*
 * Stores one chat per account, keyed by accountId plus id, with its members, a pointer to its last
 * message and its notification settings.
 */
package ru.welvetec.core.database

import androidx.room.Entity
import androidx.room.Index

/**
 * The accountId/lastActivityAt index serves the filter and sort in ChatDao.observeAll.
 * syncSequence stays "0" until setSyncSequence writes a value.
 */
@Entity(tableName = "chats", primaryKeys = ["accountId", "id"], indices = [Index("accountId", "lastActivityAt")])
data class ChatEntity(
    val accountId: String,
    val id: String, val isGroup: Boolean, val name: String?, val type: String,
    val description: String?, val avatarUrl: String?, val myRole: String,
    val memberIds: List<String>, val lastMessageId: String?, val lastActivityAt: String?,
    val syncedAt: Long, val archived: Boolean = false,
    val muted: Boolean = false, val muteUntil: String? = null,
    val mentionsOnly: Boolean = false, val showPreview: Boolean = true,
    val syncSequence: String = "0",
)
