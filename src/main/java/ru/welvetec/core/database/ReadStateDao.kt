/*
 * Room DAO for read_states, always filtered by account: upsert inserts or replaces rows by key,
 * and each observe query is a Flow that re-emits when the table changes.
 */
package ru.welvetec.core.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ReadStateDao {
    @Upsert
    suspend fun upsert(states: List<ReadStateEntity>)

    /**
     * Emits null both when no row matches and when lastReadAt is NULL.
     */
    @Query("SELECT lastReadAt FROM read_states WHERE accountId = :accountId AND chatId = :chatId AND userId = :userId")
    fun observeCursor(chatId: String, userId: String, accountId: String): Flow<String?>

    @Query("SELECT * FROM read_states WHERE accountId = :accountId AND chatId = :chatId")
    fun observeChat(chatId: String, accountId: String): Flow<List<ReadStateEntity>>

    @Query("SELECT * FROM read_states WHERE accountId = :accountId")
    fun observeAll(accountId: String): Flow<List<ReadStateEntity>>
}
