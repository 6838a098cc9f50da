package ru.welvetec.core.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity>

  private val __welveTecConverters: WelveTecConverters = WelveTecConverters()
  init {
    this.__db = __db
    this.__insertAdapterOfMessageEntity = object : EntityInsertAdapter<MessageEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `messages` (`accountId`,`id`,`chatId`,`senderId`,`content`,`isEdited`,`isPinned`,`replyToId`,`createdAt`,`attachments`,`reactions`,`delivery`,`localId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        statement.bindText(1, entity.accountId)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.chatId)
        statement.bindText(4, entity.senderId)
        statement.bindText(5, entity.content)
        val _tmp: Int = if (entity.isEdited) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.isPinned) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        val _tmpReplyToId: String? = entity.replyToId
        if (_tmpReplyToId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpReplyToId)
        }
        statement.bindText(9, entity.createdAt)
        val _tmp_2: String = __welveTecConverters.attachmentsToDb(entity.attachments)
        statement.bindText(10, _tmp_2)
        val _tmp_3: String = __welveTecConverters.reactionsToDb(entity.reactions)
        statement.bindText(11, _tmp_3)
        statement.bindText(12, entity.delivery)
        val _tmpLocalId: String? = entity.localId
        if (_tmpLocalId == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpLocalId)
        }
      }
    }
  }

  public override suspend fun upsert(messages: List<MessageEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, messages)
  }

  public override suspend fun upsert(message: MessageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, message)
  }

  public override suspend fun replaceOptimistic(
    localId: String,
    server: MessageEntity,
    accountId: String,
  ): Unit = performInTransactionSuspending(__db) {
    super@MessageDao_Impl.replaceOptimistic(localId, server, accountId)
  }

  public override fun observeChat(chatId: String, accountId: String): Flow<List<MessageEntity>> {
    val _sql: String = "SELECT * FROM messages WHERE accountId = ? AND chatId = ? ORDER BY createdAt DESC, CASE WHEN id LIKE 'local_%' THEN 0 ELSE 1 END DESC, rowid DESC"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, chatId)
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfAttachments: Int = getColumnIndexOrThrow(_stmt, "attachments")
        val _columnIndexOfReactions: Int = getColumnIndexOrThrow(_stmt, "reactions")
        val _columnIndexOfDelivery: Int = getColumnIndexOrThrow(_stmt, "delivery")
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpIsEdited: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp != 0
          val _tmpIsPinned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp_1 != 0
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpAttachments: List<AttachmentJson>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfAttachments)
          _tmpAttachments = __welveTecConverters.attachmentsFromDb(_tmp_2)
          val _tmpReactions: List<ReactionJson>
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfReactions)
          _tmpReactions = __welveTecConverters.reactionsFromDb(_tmp_3)
          val _tmpDelivery: String
          _tmpDelivery = _stmt.getText(_columnIndexOfDelivery)
          val _tmpLocalId: String?
          if (_stmt.isNull(_columnIndexOfLocalId)) {
            _tmpLocalId = null
          } else {
            _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
          }
          _item = MessageEntity(_tmpAccountId,_tmpId,_tmpChatId,_tmpSenderId,_tmpContent,_tmpIsEdited,_tmpIsPinned,_tmpReplyToId,_tmpCreatedAt,_tmpAttachments,_tmpReactions,_tmpDelivery,_tmpLocalId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observePinned(chatId: String, accountId: String): Flow<List<MessageEntity>> {
    val _sql: String = "SELECT * FROM messages WHERE accountId = ? AND chatId = ? AND isPinned = 1 ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, chatId)
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfAttachments: Int = getColumnIndexOrThrow(_stmt, "attachments")
        val _columnIndexOfReactions: Int = getColumnIndexOrThrow(_stmt, "reactions")
        val _columnIndexOfDelivery: Int = getColumnIndexOrThrow(_stmt, "delivery")
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpIsEdited: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp != 0
          val _tmpIsPinned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp_1 != 0
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpAttachments: List<AttachmentJson>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfAttachments)
          _tmpAttachments = __welveTecConverters.attachmentsFromDb(_tmp_2)
          val _tmpReactions: List<ReactionJson>
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfReactions)
          _tmpReactions = __welveTecConverters.reactionsFromDb(_tmp_3)
          val _tmpDelivery: String
          _tmpDelivery = _stmt.getText(_columnIndexOfDelivery)
          val _tmpLocalId: String?
          if (_stmt.isNull(_columnIndexOfLocalId)) {
            _tmpLocalId = null
          } else {
            _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
          }
          _item = MessageEntity(_tmpAccountId,_tmpId,_tmpChatId,_tmpSenderId,_tmpContent,_tmpIsEdited,_tmpIsPinned,_tmpReplyToId,_tmpCreatedAt,_tmpAttachments,_tmpReactions,_tmpDelivery,_tmpLocalId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeChatPreview(chatId: String, accountId: String): Flow<MessageEntity?> {
    val _sql: String = "SELECT * FROM messages WHERE accountId = ? AND chatId = ? ORDER BY createdAt DESC, CASE WHEN id LIKE 'local_%' THEN 0 ELSE 1 END DESC, rowid DESC LIMIT 1"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, chatId)
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfAttachments: Int = getColumnIndexOrThrow(_stmt, "attachments")
        val _columnIndexOfReactions: Int = getColumnIndexOrThrow(_stmt, "reactions")
        val _columnIndexOfDelivery: Int = getColumnIndexOrThrow(_stmt, "delivery")
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpIsEdited: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp != 0
          val _tmpIsPinned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp_1 != 0
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpAttachments: List<AttachmentJson>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfAttachments)
          _tmpAttachments = __welveTecConverters.attachmentsFromDb(_tmp_2)
          val _tmpReactions: List<ReactionJson>
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfReactions)
          _tmpReactions = __welveTecConverters.reactionsFromDb(_tmp_3)
          val _tmpDelivery: String
          _tmpDelivery = _stmt.getText(_columnIndexOfDelivery)
          val _tmpLocalId: String?
          if (_stmt.isNull(_columnIndexOfLocalId)) {
            _tmpLocalId = null
          } else {
            _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
          }
          _result = MessageEntity(_tmpAccountId,_tmpId,_tmpChatId,_tmpSenderId,_tmpContent,_tmpIsEdited,_tmpIsPinned,_tmpReplyToId,_tmpCreatedAt,_tmpAttachments,_tmpReactions,_tmpDelivery,_tmpLocalId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun newest(chatId: String, accountId: String): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE accountId = ? AND chatId = ? ORDER BY createdAt DESC, CASE WHEN id LIKE 'local_%' THEN 0 ELSE 1 END DESC, rowid DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, chatId)
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfAttachments: Int = getColumnIndexOrThrow(_stmt, "attachments")
        val _columnIndexOfReactions: Int = getColumnIndexOrThrow(_stmt, "reactions")
        val _columnIndexOfDelivery: Int = getColumnIndexOrThrow(_stmt, "delivery")
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpIsEdited: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp != 0
          val _tmpIsPinned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp_1 != 0
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpAttachments: List<AttachmentJson>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfAttachments)
          _tmpAttachments = __welveTecConverters.attachmentsFromDb(_tmp_2)
          val _tmpReactions: List<ReactionJson>
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfReactions)
          _tmpReactions = __welveTecConverters.reactionsFromDb(_tmp_3)
          val _tmpDelivery: String
          _tmpDelivery = _stmt.getText(_columnIndexOfDelivery)
          val _tmpLocalId: String?
          if (_stmt.isNull(_columnIndexOfLocalId)) {
            _tmpLocalId = null
          } else {
            _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
          }
          _result = MessageEntity(_tmpAccountId,_tmpId,_tmpChatId,_tmpSenderId,_tmpContent,_tmpIsEdited,_tmpIsPinned,_tmpReplyToId,_tmpCreatedAt,_tmpAttachments,_tmpReactions,_tmpDelivery,_tmpLocalId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun byId(id: String, accountId: String): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE accountId = ? AND id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfAttachments: Int = getColumnIndexOrThrow(_stmt, "attachments")
        val _columnIndexOfReactions: Int = getColumnIndexOrThrow(_stmt, "reactions")
        val _columnIndexOfDelivery: Int = getColumnIndexOrThrow(_stmt, "delivery")
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpIsEdited: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp != 0
          val _tmpIsPinned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp_1 != 0
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpAttachments: List<AttachmentJson>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfAttachments)
          _tmpAttachments = __welveTecConverters.attachmentsFromDb(_tmp_2)
          val _tmpReactions: List<ReactionJson>
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfReactions)
          _tmpReactions = __welveTecConverters.reactionsFromDb(_tmp_3)
          val _tmpDelivery: String
          _tmpDelivery = _stmt.getText(_columnIndexOfDelivery)
          val _tmpLocalId: String?
          if (_stmt.isNull(_columnIndexOfLocalId)) {
            _tmpLocalId = null
          } else {
            _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
          }
          _result = MessageEntity(_tmpAccountId,_tmpId,_tmpChatId,_tmpSenderId,_tmpContent,_tmpIsEdited,_tmpIsPinned,_tmpReplyToId,_tmpCreatedAt,_tmpAttachments,_tmpReactions,_tmpDelivery,_tmpLocalId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun oldestCreatedAt(chatId: String, accountId: String): String? {
    val _sql: String = "SELECT MIN(createdAt) FROM messages WHERE accountId = ? AND chatId = ? AND id NOT LIKE 'local_%'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, chatId)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun oldestPage(
    chatId: String,
    limit: Int,
    accountId: String,
  ): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE accountId = ? AND chatId = ? AND id NOT LIKE 'local_%' ORDER BY createdAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfAttachments: Int = getColumnIndexOrThrow(_stmt, "attachments")
        val _columnIndexOfReactions: Int = getColumnIndexOrThrow(_stmt, "reactions")
        val _columnIndexOfDelivery: Int = getColumnIndexOrThrow(_stmt, "delivery")
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpIsEdited: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp != 0
          val _tmpIsPinned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp_1 != 0
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpAttachments: List<AttachmentJson>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfAttachments)
          _tmpAttachments = __welveTecConverters.attachmentsFromDb(_tmp_2)
          val _tmpReactions: List<ReactionJson>
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfReactions)
          _tmpReactions = __welveTecConverters.reactionsFromDb(_tmp_3)
          val _tmpDelivery: String
          _tmpDelivery = _stmt.getText(_columnIndexOfDelivery)
          val _tmpLocalId: String?
          if (_stmt.isNull(_columnIndexOfLocalId)) {
            _tmpLocalId = null
          } else {
            _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
          }
          _item = MessageEntity(_tmpAccountId,_tmpId,_tmpChatId,_tmpSenderId,_tmpContent,_tmpIsEdited,_tmpIsPinned,_tmpReplyToId,_tmpCreatedAt,_tmpAttachments,_tmpReactions,_tmpDelivery,_tmpLocalId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeInboxMessages(accountId: String): Flow<List<InboxMessageState>> {
    val _sql: String = "SELECT c.id AS inboxChatId, m.accountId AS latest_accountId, m.id AS latest_id, m.chatId AS latest_chatId, m.senderId AS latest_senderId, m.content AS latest_content, m.isEdited AS latest_isEdited, m.isPinned AS latest_isPinned, m.replyToId AS latest_replyToId, m.createdAt AS latest_createdAt, m.attachments AS latest_attachments, m.reactions AS latest_reactions, m.delivery AS latest_delivery, m.localId AS latest_localId, (SELECT COUNT(*) FROM messages u WHERE u.accountId = c.accountId AND u.chatId = c.id AND u.senderId != c.accountId AND NOT EXISTS (SELECT 1 FROM read_states r WHERE r.accountId = c.accountId AND r.chatId = c.id AND r.userId = c.accountId AND r.lastReadAt >= u.createdAt)) AS unreadCount FROM chats c LEFT JOIN messages m ON m.rowid = (SELECT n.rowid FROM messages n WHERE n.accountId = c.accountId AND n.chatId = c.id ORDER BY n.createdAt DESC, CASE WHEN n.id LIKE 'local_%' THEN 0 ELSE 1 END DESC, n.rowid DESC LIMIT 1) WHERE c.accountId = ?"
    return createFlow(__db, false, arrayOf("messages", "read_states", "chats")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        val _columnIndexOfInboxChatId: Int = 0
        val _columnIndexOfAccountId: Int = 1
        val _columnIndexOfId: Int = 2
        val _columnIndexOfChatId: Int = 3
        val _columnIndexOfSenderId: Int = 4
        val _columnIndexOfContent: Int = 5
        val _columnIndexOfIsEdited: Int = 6
        val _columnIndexOfIsPinned: Int = 7
        val _columnIndexOfReplyToId: Int = 8
        val _columnIndexOfCreatedAt: Int = 9
        val _columnIndexOfAttachments: Int = 10
        val _columnIndexOfReactions: Int = 11
        val _columnIndexOfDelivery: Int = 12
        val _columnIndexOfLocalId: Int = 13
        val _columnIndexOfUnreadCount: Int = 14
        val _result: MutableList<InboxMessageState> = mutableListOf()
        while (_stmt.step()) {
          val _item: InboxMessageState
          val _tmpInboxChatId: String
          _tmpInboxChatId = _stmt.getText(_columnIndexOfInboxChatId)
          val _tmpUnreadCount: Int
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpLatest: MessageEntity?
          if (!(_stmt.isNull(_columnIndexOfAccountId) && _stmt.isNull(_columnIndexOfId) && _stmt.isNull(_columnIndexOfChatId) && _stmt.isNull(_columnIndexOfSenderId) && _stmt.isNull(_columnIndexOfContent) && _stmt.isNull(_columnIndexOfIsEdited) && _stmt.isNull(_columnIndexOfIsPinned) && _stmt.isNull(_columnIndexOfReplyToId) && _stmt.isNull(_columnIndexOfCreatedAt) && _stmt.isNull(_columnIndexOfAttachments) && _stmt.isNull(_columnIndexOfReactions) && _stmt.isNull(_columnIndexOfDelivery) && _stmt.isNull(_columnIndexOfLocalId))) {
            val _tmpAccountId: String
            _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
            val _tmpId: String
            _tmpId = _stmt.getText(_columnIndexOfId)
            val _tmpChatId: String
            _tmpChatId = _stmt.getText(_columnIndexOfChatId)
            val _tmpSenderId: String
            _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
            val _tmpContent: String
            _tmpContent = _stmt.getText(_columnIndexOfContent)
            val _tmpIsEdited: Boolean
            val _tmp: Int
            _tmp = _stmt.getLong(_columnIndexOfIsEdited).toInt()
            _tmpIsEdited = _tmp != 0
            val _tmpIsPinned: Boolean
            val _tmp_1: Int
            _tmp_1 = _stmt.getLong(_columnIndexOfIsPinned).toInt()
            _tmpIsPinned = _tmp_1 != 0
            val _tmpReplyToId: String?
            if (_stmt.isNull(_columnIndexOfReplyToId)) {
              _tmpReplyToId = null
            } else {
              _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
            }
            val _tmpCreatedAt: String
            _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
            val _tmpAttachments: List<AttachmentJson>
            val _tmp_2: String
            _tmp_2 = _stmt.getText(_columnIndexOfAttachments)
            _tmpAttachments = __welveTecConverters.attachmentsFromDb(_tmp_2)
            val _tmpReactions: List<ReactionJson>
            val _tmp_3: String
            _tmp_3 = _stmt.getText(_columnIndexOfReactions)
            _tmpReactions = __welveTecConverters.reactionsFromDb(_tmp_3)
            val _tmpDelivery: String
            _tmpDelivery = _stmt.getText(_columnIndexOfDelivery)
            val _tmpLocalId: String?
            if (_stmt.isNull(_columnIndexOfLocalId)) {
              _tmpLocalId = null
            } else {
              _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
            }
            _tmpLatest = MessageEntity(_tmpAccountId,_tmpId,_tmpChatId,_tmpSenderId,_tmpContent,_tmpIsEdited,_tmpIsPinned,_tmpReplyToId,_tmpCreatedAt,_tmpAttachments,_tmpReactions,_tmpDelivery,_tmpLocalId)
          } else {
            _tmpLatest = null
          }
          _item = InboxMessageState(_tmpInboxChatId,_tmpLatest,_tmpUnreadCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeUnreadCount(
    chatId: String,
    selfId: String,
    lastReadAt: String,
    accountId: String,
  ): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM messages WHERE accountId = ? AND chatId = ? AND senderId != ? AND createdAt > ?"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 3
        _stmt.bindText(_argIndex, selfId)
        _argIndex = 4
        _stmt.bindText(_argIndex, lastReadAt)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unreadCount(
    chatId: String,
    selfId: String,
    lastReadAt: String,
    accountId: String,
  ): Int {
    val _sql: String = "SELECT COUNT(*) FROM messages WHERE accountId = ? AND chatId = ? AND senderId != ? AND createdAt > ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 3
        _stmt.bindText(_argIndex, selfId)
        _argIndex = 4
        _stmt.bindText(_argIndex, lastReadAt)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearChat(chatId: String, accountId: String) {
    val _sql: String = "DELETE FROM messages WHERE accountId = ? AND chatId = ? AND id NOT LIKE 'local_%'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, chatId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByLocalId(localId: String, accountId: String) {
    val _sql: String = "DELETE FROM messages WHERE accountId = ? AND localId = ? AND id LIKE 'local_%'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, localId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: String, accountId: String) {
    val _sql: String = "DELETE FROM messages WHERE accountId = ? AND id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
