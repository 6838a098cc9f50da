/*
 * Holds at most one lastReadAt per accountId, chatId and userId triple; lastReadAt may be NULL.
 */
package ru.welvetec.core.database

import androidx.room.Entity

@Entity(tableName = "read_states", primaryKeys = ["accountId", "chatId", "userId"])
data class ReadStateEntity(
    val accountId: String,
    val chatId: String,
    val userId: String,
    val lastReadAt: String?,
)
