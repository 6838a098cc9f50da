/*
 * Reads and writes chat rows for one account at a time, exposing lists and single chats as Room
 * flows and changing rows through suspend calls. Each query filters by accountId, so the same chat
 * id under two accounts stays separate.
 */
package ru.welvetec.core.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatDao {
    /**
     * Lists the most recent activity first. Because lastActivityAt is a string, the order is
     * textual, and in descending order SQLite puts chats with a null time last.
     */
    @Query("select * from chats where accountId=:accountId order by lastActivityAt desc")
    fun observeAll(accountId: String): Flow<List<ChatEntity>>
    @Query("select * from chats where id=:id and accountId=:accountId") fun observe(id: String, accountId: String): Flow<ChatEntity?>
    @Query("select * from chats where id=:chatId and accountId=:accountId limit 1") suspend fun byId(chatId: String, accountId: String): ChatEntity?
    @Query("select * from chats where accountId=:accountId and isGroup=0") suspend fun directChats(accountId: String): List<ChatEntity>
    @Upsert suspend fun upsert(chats: List<ChatEntity>)
    /**
     * Sets the last message id and activity time together, so observeAll re-sorts around the new
     * message. If no row matches, nothing changes.
     */
    @Query("update chats set lastMessageId=:messageId,lastActivityAt=:createdAt where id=:chatId and accountId=:accountId") suspend fun touch(chatId: String, messageId: String, createdAt: String, accountId: String)
    @Query("update chats set muted=:muted,muteUntil=:muteUntil,mentionsOnly=:mentionsOnly,showPreview=:showPreview where id=:chatId and accountId=:accountId")
    suspend fun updateNotifications(chatId: String, accountId: String, muted: Boolean, muteUntil: String?, mentionsOnly: Boolean, showPreview: Boolean)
    @Query("update chats set syncSequence=:sequence where id=:chatId and accountId=:accountId") suspend fun setSyncSequence(chatId: String, sequence: String, accountId: String)
    @Query("delete from chats where id=:id and accountId=:accountId") suspend fun delete(id: String, accountId: String)
    /**
     * Keeps only the chats in keepIds for this account. With an empty list, every chat of the
     * account is deleted.
     */
    @Query("delete from chats where id not in (:keepIds) and accountId=:accountId") suspend fun deleteMissing(keepIds: List<String>, accountId: String)
}
