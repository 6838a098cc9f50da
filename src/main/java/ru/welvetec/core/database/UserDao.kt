/*
 * Room DAO for users of one account: upsert writes by key, and reads are either one-shot suspend
 * lookups or Flows.
 */
package ru.welvetec.core.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface UserDao {
    @Upsert
    suspend fun upsert(users: List<UserEntity>)

    /**
     * Ids with no row for this account are skipped, so fewer entities than ids may return.
     */
    @Query("SELECT * FROM users WHERE id IN (:ids) AND accountId = :accountId")
    suspend fun byIds(ids: List<String>, accountId: String): List<UserEntity>

    /**
     * Emits null while no matching row exists.
     */
    @Query("SELECT * FROM users WHERE id = :id AND accountId = :accountId")
    fun observe(id: String, accountId: String): Flow<UserEntity?>

    @Query("SELECT * FROM users WHERE accountId = :accountId")
    fun observeAll(accountId: String): Flow<List<UserEntity>>
}
