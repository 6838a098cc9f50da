/*
 * Stores and reads outbox rows through a RoomDatabase, converting each row to and from
 * OutboxEntity. Writes run in performSuspending as writable transactions, and one-shot reads run
 * on read-only connections. observeAll wraps the same SELECT in a Flow that Room re-runs when the
 * outbox table is invalidated, so changes made by the write methods reach active observers. Every
 * method except put filters by accountId, so rows of other accounts are never returned or changed.
 * Row state lives in the attempts, lastError, retryable and inFlight columns, which put,
 * setInFlight, recordFailure and releaseAll overwrite.
 */
package ru.welvetec.core.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:trailing-comma-on-call-site", "ktlint:standard:trailing-comma-on-declaration-site")
public class OutboxDao_Impl(
    private val __db: RoomDatabase,
) : OutboxDao {
    /**
     * Holds the INSERT statement and its binding for put; it is built once per DAO instance and
     * reused for every insert.
     */
    private val insertAdapterOfOutboxEntity: EntityInsertAdapter<OutboxEntity> =
        object : EntityInsertAdapter<OutboxEntity>() {
            // With OR REPLACE, SQLite deletes any existing row that clashes on a unique or
            // primary-key constraint before inserting, so put acts as an upsert and never fails on
            // a duplicate key.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `outbox` (`localId`,`accountId`,`retryable`,`chatId`,`content`,`replyToId`,`createdAt`,`attempts`,`lastError`,`inFlight`) VALUES (?,?,?,?,?,?,?,?,?,?)"

            // Bind indices 1 to 10 must follow the column list order in createQuery; if a column
            // is added or reordered there, every index below has to shift with it.
            protected override fun bind(
                statement: SQLiteStatement,
                entity: OutboxEntity,
            ) {
                statement.bindText(1, entity.localId)
                statement.bindText(2, entity.accountId)
                // Booleans are stored as INTEGER 1 or 0, and the read paths treat any nonzero
                // value as true.
                val _tmp: Int = if (entity.retryable) 1 else 0
                statement.bindLong(3, _tmp.toLong())
                statement.bindText(4, entity.chatId)
                statement.bindText(5, entity.content)
                // A null replyToId is bound as SQL NULL rather than text, so it reads back as null
                // through the isNull checks in the queries.
                val _tmpReplyToId: String? = entity.replyToId
                if (_tmpReplyToId == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindText(6, _tmpReplyToId)
                }
                // createdAt is stored as text, and the ORDER BY in all and observeAll therefore
                // compares it as a string.
                statement.bindText(7, entity.createdAt)
                // The Int is widened to Long because SQLite binds integers as 64-bit values; the
                // read paths narrow it back with toInt.
                statement.bindLong(8, entity.attempts.toLong())
                val _tmpLastError: String? = entity.lastError
                if (_tmpLastError == null) {
                    statement.bindNull(9)
                } else {
                    statement.bindText(9, _tmpLastError)
                }
                val _tmp_1: Int = if (entity.inFlight) 1 else 0
                statement.bindLong(10, _tmp_1.toLong())
            }
        }

    /**
     * Runs the upsert in a writable transaction; the whole entity is written, so every column of a
     * replaced row gets the new entity's values.
     */
    public override suspend fun put(entry: OutboxEntity): Unit = performSuspending(__db, false, true) { _connection ->
        insertAdapterOfOutboxEntity.insert(_connection, entry)
    }

    public override suspend fun all(accountId: String): List<OutboxEntity> {
        // Ordering compares createdAt as text, so its format must sort lexically; for example "9"
        // sorts after "10".
        val _sql: String = "SELECT * FROM outbox WHERE accountId = ? ORDER BY createdAt ASC"
        // The arguments true and false request a read-only connection with no wrapping
        // transaction, and the block's return value becomes the suspend result.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            // The finally block closes the prepared statement even when binding, a column lookup
            // or the row mapping throws.
            try {
                _stmt.bindText(_argIndex, accountId)
                // Columns are looked up by name once before the loop, so the order of columns
                // returned by SELECT * does not matter, and a missing column throws instead of
                // reading the wrong field.
                val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
                val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
                val _columnIndexOfRetryable: Int = getColumnIndexOrThrow(_stmt, "retryable")
                val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
                val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
                val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
                val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
                val _columnIndexOfInFlight: Int = getColumnIndexOrThrow(_stmt, "inFlight")
                val _result: MutableList<OutboxEntity> = mutableListOf<OutboxEntity>()
                // Each call to step advances one row; if no row matches, the loop body never runs
                // and an empty list is returned rather than null.
                while (_stmt.step()) {
                    val _item: OutboxEntity
                    val _tmpLocalId: String
                    _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
                    val _tmpAccountId: String
                    _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
                    val _tmpRetryable: Boolean
                    val _tmp: Int
                    // A stored 1 maps to true, 0 to false, and any other nonzero value such as 2
                    // also maps to true.
                    _tmp = _stmt.getLong(_columnIndexOfRetryable).toInt()
                    _tmpRetryable = _tmp != 0
                    val _tmpChatId: String
                    _tmpChatId = _stmt.getText(_columnIndexOfChatId)
                    val _tmpContent: String
                    _tmpContent = _stmt.getText(_columnIndexOfContent)
                    // Nullable columns are checked with isNull before getText, so a SQL NULL
                    // becomes a Kotlin null rather than a value read from an empty column.
                    val _tmpReplyToId: String?
                    if (_stmt.isNull(_columnIndexOfReplyToId)) {
                        _tmpReplyToId = null
                    } else {
                        _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
                    }
                    val _tmpCreatedAt: String
                    _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
                    val _tmpAttempts: Int
                    // toInt keeps only the low 32 bits of the stored Long, so values outside the
                    // Int range do not come back unchanged.
                    _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
                    val _tmpLastError: String?
                    if (_stmt.isNull(_columnIndexOfLastError)) {
                        _tmpLastError = null
                    } else {
                        _tmpLastError = _stmt.getText(_columnIndexOfLastError)
                    }
                    val _tmpInFlight: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfInFlight).toInt()
                    _tmpInFlight = _tmp_1 != 0
                    _item =
                        OutboxEntity(
                            localId = _tmpLocalId,
                            accountId = _tmpAccountId,
                            retryable = _tmpRetryable,
                            chatId = _tmpChatId,
                            content = _tmpContent,
                            replyToId = _tmpReplyToId,
                            createdAt = _tmpCreatedAt,
                            attempts = _tmpAttempts,
                            lastError = _tmpLastError,
                            inFlight = _tmpInFlight,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Not suspending: it only builds the Flow, and the query first runs when the Flow is
     * collected, then again after each invalidation of the outbox table.
     */
    public override fun observeAll(accountId: String): Flow<List<OutboxEntity>> {
        val _sql: String = "SELECT * FROM outbox WHERE accountId = ? ORDER BY createdAt ASC"
        // The false argument means no wrapping transaction, and the array names the tables whose
        // changes make the block run again and emit a fresh list.
        return createFlow(__db, false, arrayOf("outbox")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, accountId)
                val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
                val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
                val _columnIndexOfRetryable: Int = getColumnIndexOrThrow(_stmt, "retryable")
                val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
                val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
                val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
                val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
                val _columnIndexOfInFlight: Int = getColumnIndexOrThrow(_stmt, "inFlight")
                val _result: MutableList<OutboxEntity> = mutableListOf<OutboxEntity>()
                while (_stmt.step()) {
                    val _item: OutboxEntity
                    val _tmpLocalId: String
                    _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
                    val _tmpAccountId: String
                    _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
                    val _tmpRetryable: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfRetryable).toInt()
                    _tmpRetryable = _tmp != 0
                    val _tmpChatId: String
                    _tmpChatId = _stmt.getText(_columnIndexOfChatId)
                    val _tmpContent: String
                    _tmpContent = _stmt.getText(_columnIndexOfContent)
                    val _tmpReplyToId: String?
                    if (_stmt.isNull(_columnIndexOfReplyToId)) {
                        _tmpReplyToId = null
                    } else {
                        _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
                    }
                    val _tmpCreatedAt: String
                    _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
                    val _tmpAttempts: Int
                    _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
                    val _tmpLastError: String?
                    if (_stmt.isNull(_columnIndexOfLastError)) {
                        _tmpLastError = null
                    } else {
                        _tmpLastError = _stmt.getText(_columnIndexOfLastError)
                    }
                    val _tmpInFlight: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfInFlight).toInt()
                    _tmpInFlight = _tmp_1 != 0
                    _item =
                        OutboxEntity(
                            localId = _tmpLocalId,
                            accountId = _tmpAccountId,
                            retryable = _tmpRetryable,
                            chatId = _tmpChatId,
                            content = _tmpContent,
                            replyToId = _tmpReplyToId,
                            createdAt = _tmpCreatedAt,
                            attempts = _tmpAttempts,
                            lastError = _tmpLastError,
                            inFlight = _tmpInFlight,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up one row by accountId and localId, returning null when neither matches.
     */
    public override suspend fun byLocalId(
        localId: String,
        accountId: String,
    ): OutboxEntity? {
        val _sql: String = "SELECT * FROM outbox WHERE accountId = ? AND localId = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // Placeholder order is accountId then localId, the reverse of the parameter order,
                // so swapping these binds would silently match nothing.
                _stmt.bindText(_argIndex, accountId)
                _argIndex = 2
                _stmt.bindText(_argIndex, localId)
                val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
                val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
                val _columnIndexOfRetryable: Int = getColumnIndexOrThrow(_stmt, "retryable")
                val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
                val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
                val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
                val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
                val _columnIndexOfInFlight: Int = getColumnIndexOrThrow(_stmt, "inFlight")
                val _result: OutboxEntity?
                if (_stmt.step()) {
                    val _tmpLocalId: String
                    _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
                    val _tmpAccountId: String
                    _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
                    val _tmpRetryable: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfRetryable).toInt()
                    _tmpRetryable = _tmp != 0
                    val _tmpChatId: String
                    _tmpChatId = _stmt.getText(_columnIndexOfChatId)
                    val _tmpContent: String
                    _tmpContent = _stmt.getText(_columnIndexOfContent)
                    val _tmpReplyToId: String?
                    if (_stmt.isNull(_columnIndexOfReplyToId)) {
                        _tmpReplyToId = null
                    } else {
                        _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
                    }
                    val _tmpCreatedAt: String
                    _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
                    val _tmpAttempts: Int
                    _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
                    val _tmpLastError: String?
                    if (_stmt.isNull(_columnIndexOfLastError)) {
                        _tmpLastError = null
                    } else {
                        _tmpLastError = _stmt.getText(_columnIndexOfLastError)
                    }
                    val _tmpInFlight: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfInFlight).toInt()
                    _tmpInFlight = _tmp_1 != 0
                    _result =
                        OutboxEntity(
                            localId = _tmpLocalId,
                            accountId = _tmpAccountId,
                            retryable = _tmpRetryable,
                            chatId = _tmpChatId,
                            content = _tmpContent,
                            replyToId = _tmpReplyToId,
                            createdAt = _tmpCreatedAt,
                            attempts = _tmpAttempts,
                            lastError = _tmpLastError,
                            inFlight = _tmpInFlight,
                        )
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Overwrites only the inFlight flag of the matching row; if no row matches, nothing changes
     * and no error is raised.
     */
    public override suspend fun setInFlight(
        localId: String,
        inFlight: Boolean,
        accountId: String,
    ) {
        val _sql: String = "UPDATE outbox SET inFlight = ? WHERE accountId = ? AND localId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            // The flag is turned into 1 or 0 before the try block because SQLite has no boolean
            // type.
            val _tmp: Int = if (inFlight) 1 else 0
            try {
                _stmt.bindLong(_argIndex, _tmp.toLong())
                _argIndex = 2
                _stmt.bindText(_argIndex, accountId)
                _argIndex = 3
                _stmt.bindText(_argIndex, localId)
                // One step call executes the UPDATE; the number of changed rows is not read, so
                // callers cannot tell whether a row was hit.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Marks a failed attempt in a single UPDATE, so the counter, error text, retry flag and
     * inFlight cannot be seen half-applied.
     */
    public override suspend fun recordFailure(
        localId: String,
        error: String?,
        retryable: Boolean,
        accountId: String,
    ) {
        // attempts is incremented in SQL from its stored value, so a row at 2 becomes 3 without a
        // prior read; inFlight is reset to 0 in the same statement.
        val _sql: String = "UPDATE outbox SET attempts = attempts + 1, lastError = ?, retryable = ?, inFlight = 0 WHERE accountId = ? AND localId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // A null error is bound as SQL NULL, which clears any lastError stored before
                // instead of leaving it in place.
                if (error == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, error)
                }
                _argIndex = 2
                // retryable is replaced outright with the passed value, not combined with the
                // stored one.
                val _tmp: Int = if (retryable) 1 else 0
                _stmt.bindLong(_argIndex, _tmp.toLong())
                _argIndex = 3
                _stmt.bindText(_argIndex, accountId)
                _argIndex = 4
                _stmt.bindText(_argIndex, localId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes at most one row per account and localId pair; a missing row is a no-op.
     */
    public override suspend fun remove(localId: String, accountId: String) {
        val _sql: String = "DELETE FROM outbox WHERE accountId = ? AND localId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, accountId)
                _argIndex = 2
                _stmt.bindText(_argIndex, localId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Clears inFlight for every row of the account, whatever its current state, with one UPDATE in
     * one transaction.
     */
    public override suspend fun releaseAll(accountId: String) {
        val _sql: String = "UPDATE outbox SET inFlight = 0 WHERE accountId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, accountId)
                // Rows of other accounts keep their inFlight values because the WHERE clause
                // restricts the UPDATE to the bound accountId.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Gives the type-converter classes this DAO needs without an instance.
     */
    public companion object {
        /**
         * The list is empty because every column maps directly to text, integer or null bindings.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
