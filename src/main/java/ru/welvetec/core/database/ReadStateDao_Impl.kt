package ru.welvetec.core.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ReadStateDao_Impl(
  __db: RoomDatabase,
) : ReadStateDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfReadStateEntity: EntityUpsertAdapter<ReadStateEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfReadStateEntity = EntityUpsertAdapter<ReadStateEntity>(object :
        EntityInsertAdapter<ReadStateEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `read_states` (`accountId`,`chatId`,`userId`,`lastReadAt`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ReadStateEntity) {
        statement.bindText(1, entity.accountId)
        statement.bindText(2, entity.chatId)
        statement.bindText(3, entity.userId)
        val _tmpLastReadAt: String? = entity.lastReadAt
        if (_tmpLastReadAt == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpLastReadAt)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<ReadStateEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `read_states` SET `accountId` = ?,`chatId` = ?,`userId` = ?,`lastReadAt` = ? WHERE `accountId` = ? AND `chatId` = ? AND `userId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ReadStateEntity) {
        statement.bindText(1, entity.accountId)
        statement.bindText(2, entity.chatId)
        statement.bindText(3, entity.userId)
        val _tmpLastReadAt: String? = entity.lastReadAt
        if (_tmpLastReadAt == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpLastReadAt)
        }
        statement.bindText(5, entity.accountId)
        statement.bindText(6, entity.chatId)
        statement.bindText(7, entity.userId)
      }
    })
  }

  public override suspend fun upsert(states: List<ReadStateEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfReadStateEntity.upsert(_connection, states)
  }

  public override fun observeChat(chatId: String, accountId: String): Flow<List<ReadStateEntity>> {
    val _sql: String = "SELECT * FROM read_states WHERE accountId = ? AND chatId = ?"
    return createFlow(__db, false, arrayOf("read_states")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, chatId)
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfLastReadAt: Int = getColumnIndexOrThrow(_stmt, "lastReadAt")
        val _result: MutableList<ReadStateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReadStateEntity
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpLastReadAt: String?
          if (_stmt.isNull(_columnIndexOfLastReadAt)) {
            _tmpLastReadAt = null
          } else {
            _tmpLastReadAt = _stmt.getText(_columnIndexOfLastReadAt)
          }
          _item = ReadStateEntity(_tmpAccountId,_tmpChatId,_tmpUserId,_tmpLastReadAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeCursor(
    chatId: String,
    userId: String,
    accountId: String,
  ): Flow<String?> {
    val _sql: String = "SELECT lastReadAt FROM read_states WHERE accountId = ? AND chatId = ? AND userId = ?"
    return createFlow(__db, false, arrayOf("read_states")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 3
        _stmt.bindText(_argIndex, userId)
        val _result: String?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAll(accountId: String): Flow<List<ReadStateEntity>> {
    val _sql: String = "SELECT * FROM read_states WHERE accountId = ?"
    return createFlow(__db, false, arrayOf("read_states")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfLastReadAt: Int = getColumnIndexOrThrow(_stmt, "lastReadAt")
        val _result: MutableList<ReadStateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReadStateEntity
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpLastReadAt: String?
          if (_stmt.isNull(_columnIndexOfLastReadAt)) {
            _tmpLastReadAt = null
          } else {
            _tmpLastReadAt = _stmt.getText(_columnIndexOfLastReadAt)
          }
          _item = ReadStateEntity(_tmpAccountId,_tmpChatId,_tmpUserId,_tmpLastReadAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
