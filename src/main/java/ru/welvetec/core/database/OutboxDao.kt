/*
 * Keeps a per-account queue of outbox entries in Room, read oldest first. Each entry is marked in
 * flight while it is being sent, then either removed or charged a failed attempt. Every query
 * filters by accountId, so accounts never see each other's rows.
 */
package ru.welvetec.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OutboxDao {
    /**
     * REPLACE deletes any row that clashes on a key and writes this entry in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(entry: OutboxEntity)

    /**
     * Entries with equal createdAt come back in no fixed order.
     */
    @Query("SELECT * FROM outbox WHERE accountId = :accountId ORDER BY createdAt ASC")
    suspend fun all(accountId: String): List<OutboxEntity>

    /**
     * Room emits a fresh list whenever the outbox table changes.
     */
    @Query("SELECT * FROM outbox WHERE accountId = :accountId ORDER BY createdAt ASC")
    fun observeAll(accountId: String): Flow<List<OutboxEntity>>

    /**
     * Gives null when that localId has no row under this account.
     */
    @Query("SELECT * FROM outbox WHERE accountId = :accountId AND localId = :localId")
    suspend fun byLocalId(localId: String, accountId: String): OutboxEntity?

    @Query("UPDATE outbox SET inFlight = :inFlight WHERE accountId = :accountId AND localId = :localId")
    suspend fun setInFlight(localId: String, inFlight: Boolean, accountId: String)

    /** Counts the attempt and clears the in-flight mark in one statement. */
    @Query("UPDATE outbox SET attempts = attempts + 1, lastError = :error, retryable = :retryable, inFlight = 0 WHERE accountId = :accountId AND localId = :localId")
    suspend fun recordFailure(localId: String, error: String?, retryable: Boolean, accountId: String)

    /**
     * Removing a row that is already gone changes nothing.
     */
    @Query("DELETE FROM outbox WHERE accountId = :accountId AND localId = :localId")
    suspend fun remove(localId: String, accountId: String)

    /** Releases entries left in flight, e.g. by a process that died while sending. */
    @Query("UPDATE outbox SET inFlight = 0 WHERE accountId = :accountId")
    suspend fun releaseAll(accountId: String)
}
