package ru.welvetec.core.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class WelveTecDatabase_Impl : WelveTecDatabase() {
  private val _userDao: Lazy<UserDao> = lazy {
    UserDao_Impl(this)
  }

  private val _chatDao: Lazy<ChatDao> = lazy {
    ChatDao_Impl(this)
  }

  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  private val _readStateDao: Lazy<ReadStateDao> = lazy {
    ReadStateDao_Impl(this)
  }

  private val _outboxDao: Lazy<OutboxDao> = lazy {
    OutboxDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "02f2a34245fc03533973e7acd14460fe", "96bafe805488bbbfdac8685342a60974") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `users` (`accountId` TEXT NOT NULL, `id` TEXT NOT NULL, `username` TEXT NOT NULL, `displayName` TEXT, `email` TEXT, `bio` TEXT, `avatarUrl` TEXT, `isOnline` INTEGER NOT NULL, `lastSeen` TEXT, `birthday` TEXT, `createdAt` TEXT, `blockedByMe` INTEGER NOT NULL, `blockedMe` INTEGER NOT NULL, PRIMARY KEY(`accountId`, `id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chats` (`accountId` TEXT NOT NULL, `id` TEXT NOT NULL, `isGroup` INTEGER NOT NULL, `name` TEXT, `type` TEXT NOT NULL, `description` TEXT, `avatarUrl` TEXT, `myRole` TEXT NOT NULL, `memberIds` TEXT NOT NULL, `lastMessageId` TEXT, `lastActivityAt` TEXT, `syncedAt` INTEGER NOT NULL, `archived` INTEGER NOT NULL, `muted` INTEGER NOT NULL, `muteUntil` TEXT, `mentionsOnly` INTEGER NOT NULL, `showPreview` INTEGER NOT NULL, `syncSequence` TEXT NOT NULL, PRIMARY KEY(`accountId`, `id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chats_accountId_lastActivityAt` ON `chats` (`accountId`, `lastActivityAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`accountId` TEXT NOT NULL, `id` TEXT NOT NULL, `chatId` TEXT NOT NULL, `senderId` TEXT NOT NULL, `content` TEXT NOT NULL, `isEdited` INTEGER NOT NULL, `isPinned` INTEGER NOT NULL, `replyToId` TEXT, `createdAt` TEXT NOT NULL, `attachments` TEXT NOT NULL, `reactions` TEXT NOT NULL, `delivery` TEXT NOT NULL, `localId` TEXT, PRIMARY KEY(`accountId`, `id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_accountId_chatId_createdAt` ON `messages` (`accountId`, `chatId`, `createdAt`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_accountId_localId` ON `messages` (`accountId`, `localId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `read_states` (`accountId` TEXT NOT NULL, `chatId` TEXT NOT NULL, `userId` TEXT NOT NULL, `lastReadAt` TEXT, PRIMARY KEY(`accountId`, `chatId`, `userId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`localId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `retryable` INTEGER NOT NULL, `chatId` TEXT NOT NULL, `content` TEXT NOT NULL, `replyToId` TEXT, `createdAt` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `lastError` TEXT, `inFlight` INTEGER NOT NULL, PRIMARY KEY(`accountId`, `localId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_chatId` ON `outbox` (`chatId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '02f2a34245fc03533973e7acd14460fe')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `users`")
        connection.execSQL("DROP TABLE IF EXISTS `chats`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `read_states`")
        connection.execSQL("DROP TABLE IF EXISTS `outbox`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsUsers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUsers.put("accountId", TableInfo.Column("accountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("id", TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("username", TableInfo.Column("username", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("displayName", TableInfo.Column("displayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("email", TableInfo.Column("email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("bio", TableInfo.Column("bio", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("avatarUrl", TableInfo.Column("avatarUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("isOnline", TableInfo.Column("isOnline", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("lastSeen", TableInfo.Column("lastSeen", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("birthday", TableInfo.Column("birthday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("createdAt", TableInfo.Column("createdAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("blockedByMe", TableInfo.Column("blockedByMe", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("blockedMe", TableInfo.Column("blockedMe", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUsers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUsers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUsers: TableInfo = TableInfo("users", _columnsUsers, _foreignKeysUsers, _indicesUsers)
        val _existingUsers: TableInfo = read(connection, "users")
        if (!_infoUsers.equals(_existingUsers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |users(ru.welvetec.core.database.UserEntity).
              | Expected:
              |""".trimMargin() + _infoUsers + """
              |
              | Found:
              |""".trimMargin() + _existingUsers)
        }
        val _columnsChats: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChats.put("accountId", TableInfo.Column("accountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("id", TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("isGroup", TableInfo.Column("isGroup", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("name", TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("description", TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("avatarUrl", TableInfo.Column("avatarUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("myRole", TableInfo.Column("myRole", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("memberIds", TableInfo.Column("memberIds", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("lastMessageId", TableInfo.Column("lastMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("lastActivityAt", TableInfo.Column("lastActivityAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("syncedAt", TableInfo.Column("syncedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("muted", TableInfo.Column("muted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("muteUntil", TableInfo.Column("muteUntil", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("mentionsOnly", TableInfo.Column("mentionsOnly", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("showPreview", TableInfo.Column("showPreview", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("syncSequence", TableInfo.Column("syncSequence", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChats: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChats: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesChats.add(TableInfo.Index("index_chats_accountId_lastActivityAt", false, listOf("accountId", "lastActivityAt"), listOf("ASC", "ASC")))
        val _infoChats: TableInfo = TableInfo("chats", _columnsChats, _foreignKeysChats, _indicesChats)
        val _existingChats: TableInfo = read(connection, "chats")
        if (!_infoChats.equals(_existingChats)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chats(ru.welvetec.core.database.ChatEntity).
              | Expected:
              |""".trimMargin() + _infoChats + """
              |
              | Found:
              |""".trimMargin() + _existingChats)
        }
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessages.put("accountId", TableInfo.Column("accountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("id", TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("chatId", TableInfo.Column("chatId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("senderId", TableInfo.Column("senderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isEdited", TableInfo.Column("isEdited", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isPinned", TableInfo.Column("isPinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("replyToId", TableInfo.Column("replyToId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("attachments", TableInfo.Column("attachments", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("reactions", TableInfo.Column("reactions", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("delivery", TableInfo.Column("delivery", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("localId", TableInfo.Column("localId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessages.add(TableInfo.Index("index_messages_accountId_chatId_createdAt", false, listOf("accountId", "chatId", "createdAt"), listOf("ASC", "ASC", "ASC")))
        _indicesMessages.add(TableInfo.Index("index_messages_accountId_localId", true, listOf("accountId", "localId"), listOf("ASC", "ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages)
        val _existingMessages: TableInfo = read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(ru.welvetec.core.database.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        val _columnsReadStates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReadStates.put("accountId", TableInfo.Column("accountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReadStates.put("chatId", TableInfo.Column("chatId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReadStates.put("userId", TableInfo.Column("userId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReadStates.put("lastReadAt", TableInfo.Column("lastReadAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReadStates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReadStates: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoReadStates: TableInfo = TableInfo("read_states", _columnsReadStates, _foreignKeysReadStates, _indicesReadStates)
        val _existingReadStates: TableInfo = read(connection, "read_states")
        if (!_infoReadStates.equals(_existingReadStates)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |read_states(ru.welvetec.core.database.ReadStateEntity).
              | Expected:
              |""".trimMargin() + _infoReadStates + """
              |
              | Found:
              |""".trimMargin() + _existingReadStates)
        }
        val _columnsOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOutbox.put("localId", TableInfo.Column("localId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("accountId", TableInfo.Column("accountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("retryable", TableInfo.Column("retryable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("chatId", TableInfo.Column("chatId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("replyToId", TableInfo.Column("replyToId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("inFlight", TableInfo.Column("inFlight", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesOutbox.add(TableInfo.Index("index_outbox_chatId", false, listOf("chatId"), listOf("ASC")))
        val _infoOutbox: TableInfo = TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox, _indicesOutbox)
        val _existingOutbox: TableInfo = read(connection, "outbox")
        if (!_infoOutbox.equals(_existingOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |outbox(ru.welvetec.core.database.OutboxEntity).
              | Expected:
              |""".trimMargin() + _infoOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingOutbox)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "users", "chats", "messages", "read_states", "outbox")
  }

  public override fun clearAllTables() {
    super.performClear(false, "users", "chats", "messages", "read_states", "outbox")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(UserDao::class, UserDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChatDao::class, ChatDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReadStateDao::class, ReadStateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OutboxDao::class, OutboxDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun userDao(): UserDao = _userDao.value

  public override fun chatDao(): ChatDao = _chatDao.value

  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun readStateDao(): ReadStateDao = _readStateDao.value

  public override fun outboxDao(): OutboxDao = _outboxDao.value
}
