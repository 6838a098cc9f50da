package ru.welvetec.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    /**
     * Newest first. For equal createdAt, server rows come before 'local_' rows, then the most
     * recently inserted row comes first.
     */
    @Query(
        "SELECT * FROM messages WHERE accountId = :accountId AND chatId = :chatId ORDER BY createdAt DESC, " +
            "CASE WHEN id LIKE 'local_%' THEN 0 ELSE 1 END DESC, rowid DESC"
    )
    fun observeChat(chatId: String, accountId: String): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages WHERE accountId = :accountId AND chatId = :chatId AND isPinned = 1 ORDER BY createdAt DESC")
    fun observePinned(chatId: String, accountId: String): Flow<List<MessageEntity>>

    /**
     * This uses the same ordering as observeChat, so the preview is the head of that list.
     */
    @Query(
        "SELECT * FROM messages WHERE accountId = :accountId AND chatId = :chatId ORDER BY createdAt DESC, " +
            "CASE WHEN id LIKE 'local_%' THEN 0 ELSE 1 END DESC, rowid DESC LIMIT 1"
    )
    fun observeChatPreview(chatId: String, accountId: String): Flow<MessageEntity?>

    @Query(
        "SELECT * FROM messages WHERE accountId = :accountId AND chatId = :chatId ORDER BY createdAt DESC, " +
            "CASE WHEN id LIKE 'local_%' THEN 0 ELSE 1 END DESC, rowid DESC LIMIT 1"
    )
    suspend fun newest(chatId: String, accountId: String): MessageEntity?

    @Query("SELECT * FROM messages WHERE accountId = :accountId AND id = :id")
    suspend fun byId(id: String, accountId: String): MessageEntity?

    @Query("SELECT MIN(createdAt) FROM messages WHERE accountId = :accountId AND chatId = :chatId AND id NOT LIKE 'local_%'")
    suspend fun oldestCreatedAt(chatId: String, accountId: String): String?

    @Query(
        "SELECT * FROM messages WHERE accountId = :accountId AND chatId = :chatId AND id NOT LIKE 'local_%' ORDER BY createdAt DESC LIMIT :limit"
    )
    /**
     * Returns the `limit` most recent server rows, newest first. Local rows are never included.
     */
    suspend fun oldestPage(chatId: String, limit: Int, accountId: String): List<MessageEntity>

    /**
     * One row per chat of the account: its newest message in observeChat's order (null if none),
     * and the count of other users' messages after this account's read cursor for the chat (all of
     * them while it has no cursor). Timestamps are compared as text.
     */
    @Query(
        "SELECT c.id AS inboxChatId, m.accountId AS latest_accountId, m.id AS latest_id, m.chatId AS latest_chatId, " +
            "m.senderId AS latest_senderId, m.content AS latest_content, m.isEdited AS latest_isEdited, " +
            "m.isPinned AS latest_isPinned, m.replyToId AS latest_replyToId, m.createdAt AS latest_createdAt, " +
            "m.attachments AS latest_attachments, m.reactions AS latest_reactions, m.delivery AS latest_delivery, " +
            "m.localId AS latest_localId, (SELECT COUNT(*) FROM messages u WHERE u.accountId = c.accountId " +
            "AND u.chatId = c.id AND u.senderId != c.accountId AND NOT EXISTS (SELECT 1 FROM read_states r " +
            "WHERE r.accountId = c.accountId AND r.chatId = c.id AND r.userId = c.accountId AND r.lastReadAt >= u.createdAt)) " +
            "AS unreadCount FROM chats c LEFT JOIN messages m ON m.rowid = (SELECT n.rowid FROM messages n " +
            "WHERE n.accountId = c.accountId AND n.chatId = c.id ORDER BY n.createdAt DESC, " +
            "CASE WHEN n.id LIKE 'local_%' THEN 0 ELSE 1 END DESC, n.rowid DESC LIMIT 1) WHERE c.accountId = :accountId"
    )
    fun observeInboxMessages(accountId: String): Flow<List<InboxMessageState>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(messages: List<MessageEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(message: MessageEntity)

    /**
     * Rows with a 'local_' id survive, so unsent messages stay visible after a chat is cleared.
     */
    @Query("DELETE FROM messages WHERE accountId = :accountId AND chatId = :chatId AND id NOT LIKE 'local_%'")
    suspend fun clearChat(chatId: String, accountId: String)

    @Query("DELETE FROM messages WHERE accountId = :accountId AND localId = :localId AND id LIKE 'local_%'")
    suspend fun deleteByLocalId(localId: String, accountId: String)

    /**
     * Runs as one transaction, so observers never see both the optimistic and the server copy, or
     * neither.
     */
    @Transaction
    suspend fun replaceOptimistic(localId: String, server: MessageEntity, accountId: String) {
        deleteByLocalId(localId, accountId)
        upsert(server)
    }

    @Query("DELETE FROM messages WHERE accountId = :accountId AND id = :id")
    suspend fun delete(id: String, accountId: String)

    /**
     * Counts only other users' messages strictly after lastReadAt. The timestamps are compared as
     * text.
     */
    @Query(
        "SELECT COUNT(*) FROM messages WHERE accountId = :accountId AND chatId = :chatId " +
            "AND senderId != :selfId AND createdAt > :lastReadAt"
    )
    fun observeUnreadCount(
        chatId: String,
        selfId: String,
        lastReadAt: String,
        accountId: String
    ): Flow<Int>

    @Query(
        "SELECT COUNT(*) FROM messages WHERE accountId = :accountId AND chatId = :chatId " +
            "AND senderId != :selfId AND createdAt > :lastReadAt"
    )
    suspend fun unreadCount(
        chatId: String,
        selfId: String,
        lastReadAt: String,
        accountId: String
    ): Int
}
