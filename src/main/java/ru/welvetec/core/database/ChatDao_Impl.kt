/*
 * Stores and reads rows of the chats table through a RoomDatabase, and every query or write
 * selects a chat by account id and chat id together. Saving a whole chat goes through an upsert
 * adapter that binds all eighteen ChatEntity fields into either an INSERT or an UPDATE. The
 * narrower writes change only a few columns of one keyed row, and deleteMissing prunes the rows of
 * one account. Each read prepares a statement, finds each column by name, converts each row into a
 * ChatEntity and closes the statement in a finally block. The two observe methods wrap that same
 * reading in createFlow on the chats table, so a write to that table makes them query again and
 * emit a fresh result.
 */
package ru.welvetec.core.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements ChatDao over the given database. Each method prepares its statement on the connection
 * that Room hands to the block, and closes it before the block ends.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LOCAL_VARIABLE_EVALUATED_BUT_NOT_USED")
public class ChatDao_Impl(
  __db: RoomDatabase,
) : ChatDao {
  /**
   * Database handle passed to performSuspending and createFlow; every connection, transaction and
   * change notification used in this class comes from it.
   */
  private val __db: RoomDatabase

  /**
   * Pairs an insert adapter with an update adapter. Room's upsert first tries the insert, and if
   * that fails on a conflict with an existing row's unique key, it runs the update for the same
   * entity instead.
   */
  private val __upsertAdapterOfChatEntity: EntityUpsertAdapter<ChatEntity>

  /**
   * One converter instance, shared by both bind methods and by all the row readers, so the
   * memberIds text written on save is parsed back by the same object on read.
   */
  private val __welveTecConverters: WelveTecConverters = WelveTecConverters()
  init {
    this.__db = __db
    // Both adapters bind by one-based position, so each bind index must match the column order
    // written in that adapter's SQL; a shifted index would put a value into a neighbouring column.
    this.__upsertAdapterOfChatEntity = EntityUpsertAdapter<ChatEntity>(object : EntityInsertAdapter<ChatEntity>() {
      // The INSERT has no OR REPLACE or OR IGNORE clause, so a row that already exists raises a
      // constraint error, which the upsert adapter turns into the UPDATE below.
      protected override fun createQuery(): String =
          "INSERT INTO `chats` (`accountId`,`id`,`isGroup`,`name`,`type`,`description`,`avatarUrl`,`myRole`,`memberIds`,`lastMessageId`,`lastActivityAt`,`syncedAt`,`archived`,`muted`,`muteUntil`,`mentionsOnly`,`showPreview`,`syncSequence`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Position 1 is accountId and position 18 is syncSequence, following the column list of the
      // INSERT exactly.
      protected override fun bind(statement: SQLiteStatement, entity: ChatEntity) {
        statement.bindText(1, entity.accountId)
        statement.bindText(2, entity.id)
        // Booleans are stored as integers, with true as 1 and false as 0; the readers below turn
        // any nonzero value back into true.
        val _tmp: Int = if (entity.isGroup) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        // Nullable fields bind SQL NULL when the value is null and text otherwise, so a null name
        // is stored as NULL and never as an empty string.
        val _tmpName: String? = entity.name
        if (_tmpName == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpName)
        }
        // Non-null string fields such as type and myRole are bound directly, with no null branch.
        statement.bindText(5, entity.type)
        val _tmpDescription: String? = entity.description
        if (_tmpDescription == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpDescription)
        }
        val _tmpAvatarUrl: String? = entity.avatarUrl
        if (_tmpAvatarUrl == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpAvatarUrl)
        }
        statement.bindText(8, entity.myRole)
        // The member list is flattened into one text value by stringListToDb; the readers rebuild
        // it with stringListFromDb, so the two converter methods have to agree on the format.
        val _tmp_1: String = __welveTecConverters.stringListToDb(entity.memberIds)
        statement.bindText(9, _tmp_1)
        val _tmpLastMessageId: String? = entity.lastMessageId
        if (_tmpLastMessageId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpLastMessageId)
        }
        // lastActivityAt is stored as plain text. The ordering in observeAll compares it as text,
        // while touch parses it with julianday.
        val _tmpLastActivityAt: String? = entity.lastActivityAt
        if (_tmpLastActivityAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpLastActivityAt)
        }
        // syncedAt is bound as a Long unchanged; directChats sorts on it numerically.
        statement.bindLong(12, entity.syncedAt)
        val _tmp_2: Int = if (entity.archived) 1 else 0
        statement.bindLong(13, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.muted) 1 else 0
        statement.bindLong(14, _tmp_3.toLong())
        val _tmpMuteUntil: String? = entity.muteUntil
        if (_tmpMuteUntil == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpMuteUntil)
        }
        val _tmp_4: Int = if (entity.mentionsOnly) 1 else 0
        statement.bindLong(16, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.showPreview) 1 else 0
        statement.bindLong(17, _tmp_5.toLong())
        statement.bindText(18, entity.syncSequence)
      }
    }, object : EntityDeleteOrUpdateAdapter<ChatEntity>() {
      // Finds the existing row by accountId and id and rewrites every column, including the two
      // key columns with the same values. After the update the whole row equals the entity.
      protected override fun createQuery(): String =
          "UPDATE `chats` SET `accountId` = ?,`id` = ?,`isGroup` = ?,`name` = ?,`type` = ?,`description` = ?,`avatarUrl` = ?,`myRole` = ?,`memberIds` = ?,`lastMessageId` = ?,`lastActivityAt` = ?,`syncedAt` = ?,`archived` = ?,`muted` = ?,`muteUntil` = ?,`mentionsOnly` = ?,`showPreview` = ?,`syncSequence` = ? WHERE `accountId` = ? AND `id` = ?"

      // Positions 1 to 18 repeat the insert binding field for field; only positions 19 and 20 are
      // added.
      protected override fun bind(statement: SQLiteStatement, entity: ChatEntity) {
        statement.bindText(1, entity.accountId)
        statement.bindText(2, entity.id)
        val _tmp: Int = if (entity.isGroup) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        val _tmpName: String? = entity.name
        if (_tmpName == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpName)
        }
        statement.bindText(5, entity.type)
        val _tmpDescription: String? = entity.description
        if (_tmpDescription == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpDescription)
        }
        val _tmpAvatarUrl: String? = entity.avatarUrl
        if (_tmpAvatarUrl == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpAvatarUrl)
        }
        statement.bindText(8, entity.myRole)
        // Uses the same shared converter as the insert path, so an inserted row and an updated row
        // store memberIds in the same form.
        val _tmp_1: String = __welveTecConverters.stringListToDb(entity.memberIds)
        statement.bindText(9, _tmp_1)
        val _tmpLastMessageId: String? = entity.lastMessageId
        if (_tmpLastMessageId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpLastMessageId)
        }
        val _tmpLastActivityAt: String? = entity.lastActivityAt
        if (_tmpLastActivityAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpLastActivityAt)
        }
        statement.bindLong(12, entity.syncedAt)
        val _tmp_2: Int = if (entity.archived) 1 else 0
        statement.bindLong(13, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.muted) 1 else 0
        statement.bindLong(14, _tmp_3.toLong())
        val _tmpMuteUntil: String? = entity.muteUntil
        if (_tmpMuteUntil == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpMuteUntil)
        }
        val _tmp_4: Int = if (entity.mentionsOnly) 1 else 0
        statement.bindLong(16, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.showPreview) 1 else 0
        statement.bindLong(17, _tmp_5.toLong())
        statement.bindText(18, entity.syncSequence)
        // Positions 19 and 20 fill the WHERE clause with the same accountId and id already bound
        // at 1 and 2, so an update never moves a row to a different key.
        statement.bindText(19, entity.accountId)
        statement.bindText(20, entity.id)
      }
    })
  }

  /**
   * Runs as a write (read-only false) inside a transaction (true), so a list of chats is saved as
   * one unit. If one entity fails with an error that upsert does not handle, the rows saved
   * earlier in the same call are rolled back. An empty list writes nothing.
   */
  public override suspend fun upsert(chats: List<ChatEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfChatEntity.upsert(_connection, chats)
  }

  /**
   * Returns a flow that queries again whenever the chats table is reported as changed, because
   * createFlow is registered on that table name. Writes for other accounts also trigger a new
   * query, but they produce the same list for this account.
   */
  public override fun observeAll(accountId: String): Flow<List<ChatEntity>> {
    // (lastActivityAt IS NULL) evaluates to 0 for rows that have a time and to 1 for rows without
    // one, so chats with no activity sort after all the others. Within each group lastActivityAt
    // DESC compares the stored text. Example: stored values B, NULL and A, where A is greater than
    // B as text, come out in the order A, B, NULL.
    val _sql: String =
        "SELECT * FROM chats WHERE accountId = ? ORDER BY (lastActivityAt IS NULL), lastActivityAt DESC"
    return createFlow(__db, false, arrayOf("chats")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameters are one-based; the single ? in this query takes accountId.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        // Each index is looked up by column name in the result of SELECT *, so the table's
        // physical column order does not matter. A column absent from the result throws before any
        // row is read.
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsGroup: Int = getColumnIndexOrThrow(_stmt, "isGroup")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfMyRole: Int = getColumnIndexOrThrow(_stmt, "myRole")
        val _columnIndexOfMemberIds: Int = getColumnIndexOrThrow(_stmt, "memberIds")
        val _columnIndexOfLastMessageId: Int = getColumnIndexOrThrow(_stmt, "lastMessageId")
        val _columnIndexOfLastActivityAt: Int = getColumnIndexOrThrow(_stmt, "lastActivityAt")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfMuteUntil: Int = getColumnIndexOrThrow(_stmt, "muteUntil")
        val _columnIndexOfMentionsOnly: Int = getColumnIndexOrThrow(_stmt, "mentionsOnly")
        val _columnIndexOfShowPreview: Int = getColumnIndexOrThrow(_stmt, "showPreview")
        val _columnIndexOfSyncSequence: Int = getColumnIndexOrThrow(_stmt, "syncSequence")
        // Filled row by row in the order the SQL returns them, so the emitted list keeps the ORDER
        // BY above.
        val _result: MutableList<ChatEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one, so an account with no
        // chats emits an empty list, not null.
        while (_stmt.step()) {
          val _item: ChatEntity
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpIsGroup: Boolean
          val _tmp: Int
          // Reads the stored integer and treats any nonzero value as true; the adapters only ever
          // write 0 or 1 here.
          _tmp = _stmt.getLong(_columnIndexOfIsGroup).toInt()
          _tmpIsGroup = _tmp != 0
          // isNull is checked before getText, so a SQL NULL becomes a Kotlin null instead of being
          // read as text.
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          // Columns whose entity fields are non-null, such as type, are read directly with no
          // isNull check.
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpAvatarUrl: String?
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          }
          val _tmpMyRole: String
          _tmpMyRole = _stmt.getText(_columnIndexOfMyRole)
          val _tmpMemberIds: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfMemberIds)
          // Rebuilds the member list from the stored text with the same converter instance that
          // the adapters use to write it.
          _tmpMemberIds = __welveTecConverters.stringListFromDb(_tmp_1)
          val _tmpLastMessageId: String?
          if (_stmt.isNull(_columnIndexOfLastMessageId)) {
            _tmpLastMessageId = null
          } else {
            _tmpLastMessageId = _stmt.getText(_columnIndexOfLastMessageId)
          }
          val _tmpLastActivityAt: String?
          if (_stmt.isNull(_columnIndexOfLastActivityAt)) {
            _tmpLastActivityAt = null
          } else {
            _tmpLastActivityAt = _stmt.getText(_columnIndexOfLastActivityAt)
          }
          val _tmpSyncedAt: Long
          // syncedAt comes back as the Long it was stored as, with no conversion.
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          val _tmpArchived: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp_2 != 0
          val _tmpMuted: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp_3 != 0
          val _tmpMuteUntil: String?
          if (_stmt.isNull(_columnIndexOfMuteUntil)) {
            _tmpMuteUntil = null
          } else {
            _tmpMuteUntil = _stmt.getText(_columnIndexOfMuteUntil)
          }
          val _tmpMentionsOnly: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfMentionsOnly).toInt()
          _tmpMentionsOnly = _tmp_4 != 0
          val _tmpShowPreview: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfShowPreview).toInt()
          _tmpShowPreview = _tmp_5 != 0
          val _tmpSyncSequence: String
          _tmpSyncSequence = _stmt.getText(_columnIndexOfSyncSequence)
          // Arguments are positional and follow ChatEntity's constructor order, which is also the
          // column order of the INSERT above; swapping two of the same type would compile but mix
          // up fields.
          _item = ChatEntity(_tmpAccountId,_tmpId,_tmpIsGroup,_tmpName,_tmpType,_tmpDescription,_tmpAvatarUrl,_tmpMyRole,_tmpMemberIds,_tmpLastMessageId,_tmpLastActivityAt,_tmpSyncedAt,_tmpArchived,_tmpMuted,_tmpMuteUntil,_tmpMentionsOnly,_tmpShowPreview,_tmpSyncSequence)
          _result.add(_item)
        }
        // The finished list is the block's result, and it is what the flow emits for this query.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-time read rather than a flow. It returns the account's rows whose isGroup is stored as
   * 0, which is what the adapters write for isGroup false.
   */
  public override suspend fun directChats(accountId: String): List<ChatEntity> {
    // Sorted by syncedAt, largest value first; rows with equal syncedAt come back in whatever
    // order SQLite produces.
    val _sql: String =
        "SELECT * FROM chats WHERE accountId = ? AND isGroup = 0 ORDER BY syncedAt DESC"
    // The arguments true, false ask for a read-only connection and no transaction, whereas the
    // writes in this class pass false, true.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsGroup: Int = getColumnIndexOrThrow(_stmt, "isGroup")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfMyRole: Int = getColumnIndexOrThrow(_stmt, "myRole")
        val _columnIndexOfMemberIds: Int = getColumnIndexOrThrow(_stmt, "memberIds")
        val _columnIndexOfLastMessageId: Int = getColumnIndexOrThrow(_stmt, "lastMessageId")
        val _columnIndexOfLastActivityAt: Int = getColumnIndexOrThrow(_stmt, "lastActivityAt")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfMuteUntil: Int = getColumnIndexOrThrow(_stmt, "muteUntil")
        val _columnIndexOfMentionsOnly: Int = getColumnIndexOrThrow(_stmt, "mentionsOnly")
        val _columnIndexOfShowPreview: Int = getColumnIndexOrThrow(_stmt, "showPreview")
        val _columnIndexOfSyncSequence: Int = getColumnIndexOrThrow(_stmt, "syncSequence")
        val _result: MutableList<ChatEntity> = mutableListOf()
        // Rows are mapped exactly as in observeAll; only the filter and the ordering differ.
        while (_stmt.step()) {
          val _item: ChatEntity
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpIsGroup: Boolean
          val _tmp: Int
          // The WHERE clause has already kept only rows whose isGroup equals 0, so this conversion
          // yields false for them.
          _tmp = _stmt.getLong(_columnIndexOfIsGroup).toInt()
          _tmpIsGroup = _tmp != 0
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpAvatarUrl: String?
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          }
          val _tmpMyRole: String
          _tmpMyRole = _stmt.getText(_columnIndexOfMyRole)
          val _tmpMemberIds: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfMemberIds)
          // Same list conversion as in the other readers; a change to the stored format affects
          // all four read methods at once.
          _tmpMemberIds = __welveTecConverters.stringListFromDb(_tmp_1)
          val _tmpLastMessageId: String?
          if (_stmt.isNull(_columnIndexOfLastMessageId)) {
            _tmpLastMessageId = null
          } else {
            _tmpLastMessageId = _stmt.getText(_columnIndexOfLastMessageId)
          }
          val _tmpLastActivityAt: String?
          if (_stmt.isNull(_columnIndexOfLastActivityAt)) {
            _tmpLastActivityAt = null
          } else {
            _tmpLastActivityAt = _stmt.getText(_columnIndexOfLastActivityAt)
          }
          val _tmpSyncedAt: Long
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          val _tmpArchived: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp_2 != 0
          val _tmpMuted: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp_3 != 0
          val _tmpMuteUntil: String?
          if (_stmt.isNull(_columnIndexOfMuteUntil)) {
            _tmpMuteUntil = null
          } else {
            _tmpMuteUntil = _stmt.getText(_columnIndexOfMuteUntil)
          }
          val _tmpMentionsOnly: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfMentionsOnly).toInt()
          _tmpMentionsOnly = _tmp_4 != 0
          val _tmpShowPreview: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfShowPreview).toInt()
          _tmpShowPreview = _tmp_5 != 0
          val _tmpSyncSequence: String
          _tmpSyncSequence = _stmt.getText(_columnIndexOfSyncSequence)
          _item = ChatEntity(_tmpAccountId,_tmpId,_tmpIsGroup,_tmpName,_tmpType,_tmpDescription,_tmpAvatarUrl,_tmpMyRole,_tmpMemberIds,_tmpLastMessageId,_tmpLastActivityAt,_tmpSyncedAt,_tmpArchived,_tmpMuted,_tmpMuteUntil,_tmpMentionsOnly,_tmpShowPreview,_tmpSyncSequence)
          _result.add(_item)
        }
        // The list is returned whole after the statement is finished, so the caller never sees
        // partly read results.
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a conversion
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the chat for this key, or null when no such row exists. Because it is a flow on the
   * chats table, deleting the row later makes it emit null.
   */
  public override fun observe(id: String, accountId: String): Flow<ChatEntity?> {
    // Parameter order follows the SQL: accountId is bound to position 1 and id to position 2, even
    // though the method takes id first.
    val _sql: String = "SELECT * FROM chats WHERE accountId = ? AND id = ?"
    return createFlow(__db, false, arrayOf("chats")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsGroup: Int = getColumnIndexOrThrow(_stmt, "isGroup")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfMyRole: Int = getColumnIndexOrThrow(_stmt, "myRole")
        val _columnIndexOfMemberIds: Int = getColumnIndexOrThrow(_stmt, "memberIds")
        val _columnIndexOfLastMessageId: Int = getColumnIndexOrThrow(_stmt, "lastMessageId")
        val _columnIndexOfLastActivityAt: Int = getColumnIndexOrThrow(_stmt, "lastActivityAt")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfMuteUntil: Int = getColumnIndexOrThrow(_stmt, "muteUntil")
        val _columnIndexOfMentionsOnly: Int = getColumnIndexOrThrow(_stmt, "mentionsOnly")
        val _columnIndexOfShowPreview: Int = getColumnIndexOrThrow(_stmt, "showPreview")
        // Column lookups happen before step(), so a missing column throws even when no row
        // matches.
        val _columnIndexOfSyncSequence: Int = getColumnIndexOrThrow(_stmt, "syncSequence")
        // Only the first row is read; any further rows are not read.
        val _result: ChatEntity?
        if (_stmt.step()) {
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpIsGroup: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsGroup).toInt()
          _tmpIsGroup = _tmp != 0
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpAvatarUrl: String?
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          }
          val _tmpMyRole: String
          _tmpMyRole = _stmt.getText(_columnIndexOfMyRole)
          val _tmpMemberIds: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfMemberIds)
          _tmpMemberIds = __welveTecConverters.stringListFromDb(_tmp_1)
          val _tmpLastMessageId: String?
          if (_stmt.isNull(_columnIndexOfLastMessageId)) {
            _tmpLastMessageId = null
          } else {
            _tmpLastMessageId = _stmt.getText(_columnIndexOfLastMessageId)
          }
          val _tmpLastActivityAt: String?
          if (_stmt.isNull(_columnIndexOfLastActivityAt)) {
            _tmpLastActivityAt = null
          } else {
            _tmpLastActivityAt = _stmt.getText(_columnIndexOfLastActivityAt)
          }
          val _tmpSyncedAt: Long
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          val _tmpArchived: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp_2 != 0
          val _tmpMuted: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp_3 != 0
          val _tmpMuteUntil: String?
          if (_stmt.isNull(_columnIndexOfMuteUntil)) {
            _tmpMuteUntil = null
          } else {
            _tmpMuteUntil = _stmt.getText(_columnIndexOfMuteUntil)
          }
          val _tmpMentionsOnly: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfMentionsOnly).toInt()
          _tmpMentionsOnly = _tmp_4 != 0
          val _tmpShowPreview: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfShowPreview).toInt()
          _tmpShowPreview = _tmp_5 != 0
          val _tmpSyncSequence: String
          _tmpSyncSequence = _stmt.getText(_columnIndexOfSyncSequence)
          // Built in the same field order as the rows in the list readers, so all read paths
          // produce identical entities for the same row.
          _result = ChatEntity(_tmpAccountId,_tmpId,_tmpIsGroup,_tmpName,_tmpType,_tmpDescription,_tmpAvatarUrl,_tmpMyRole,_tmpMemberIds,_tmpLastMessageId,_tmpLastActivityAt,_tmpSyncedAt,_tmpArchived,_tmpMuted,_tmpMuteUntil,_tmpMentionsOnly,_tmpShowPreview,_tmpSyncSequence)
        } else {
          // With no matching row, the result is null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-time suspending version of observe. It runs the same SQL and row mapping once on a
   * read-only connection, and returns null when the chat is not stored.
   */
  public override suspend fun byId(chatId: String, accountId: String): ChatEntity? {
    val _sql: String = "SELECT * FROM chats WHERE accountId = ? AND id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // accountId takes position 1 and chatId takes position 2, matching the order in the SQL
        // rather than the order of the parameters.
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, chatId)
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsGroup: Int = getColumnIndexOrThrow(_stmt, "isGroup")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfMyRole: Int = getColumnIndexOrThrow(_stmt, "myRole")
        val _columnIndexOfMemberIds: Int = getColumnIndexOrThrow(_stmt, "memberIds")
        val _columnIndexOfLastMessageId: Int = getColumnIndexOrThrow(_stmt, "lastMessageId")
        val _columnIndexOfLastActivityAt: Int = getColumnIndexOrThrow(_stmt, "lastActivityAt")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfMuteUntil: Int = getColumnIndexOrThrow(_stmt, "muteUntil")
        val _columnIndexOfMentionsOnly: Int = getColumnIndexOrThrow(_stmt, "mentionsOnly")
        val _columnIndexOfShowPreview: Int = getColumnIndexOrThrow(_stmt, "showPreview")
        val _columnIndexOfSyncSequence: Int = getColumnIndexOrThrow(_stmt, "syncSequence")
        val _result: ChatEntity?
        if (_stmt.step()) {
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpIsGroup: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsGroup).toInt()
          _tmpIsGroup = _tmp != 0
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpAvatarUrl: String?
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          }
          val _tmpMyRole: String
          _tmpMyRole = _stmt.getText(_columnIndexOfMyRole)
          val _tmpMemberIds: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfMemberIds)
          _tmpMemberIds = __welveTecConverters.stringListFromDb(_tmp_1)
          val _tmpLastMessageId: String?
          if (_stmt.isNull(_columnIndexOfLastMessageId)) {
            _tmpLastMessageId = null
          } else {
            _tmpLastMessageId = _stmt.getText(_columnIndexOfLastMessageId)
          }
          val _tmpLastActivityAt: String?
          if (_stmt.isNull(_columnIndexOfLastActivityAt)) {
            _tmpLastActivityAt = null
          } else {
            _tmpLastActivityAt = _stmt.getText(_columnIndexOfLastActivityAt)
          }
          val _tmpSyncedAt: Long
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          val _tmpArchived: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp_2 != 0
          val _tmpMuted: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp_3 != 0
          val _tmpMuteUntil: String?
          if (_stmt.isNull(_columnIndexOfMuteUntil)) {
            _tmpMuteUntil = null
          } else {
            _tmpMuteUntil = _stmt.getText(_columnIndexOfMuteUntil)
          }
          val _tmpMentionsOnly: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfMentionsOnly).toInt()
          _tmpMentionsOnly = _tmp_4 != 0
          val _tmpShowPreview: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfShowPreview).toInt()
          _tmpShowPreview = _tmp_5 != 0
          val _tmpSyncSequence: String
          _tmpSyncSequence = _stmt.getText(_columnIndexOfSyncSequence)
          _result = ChatEntity(_tmpAccountId,_tmpId,_tmpIsGroup,_tmpName,_tmpType,_tmpDescription,_tmpAvatarUrl,_tmpMyRole,_tmpMemberIds,_tmpLastMessageId,_tmpLastActivityAt,_tmpSyncedAt,_tmpArchived,_tmpMuted,_tmpMuteUntil,_tmpMentionsOnly,_tmpShowPreview,_tmpSyncSequence)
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
   * Deletes the chat matching the key inside a write transaction. If nothing matches, the
   * statement changes no rows and no error is raised.
   */
  public override suspend fun delete(id: String, accountId: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM chats WHERE accountId = ? AND id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, accountId)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      // step() executes the DELETE; its return value is not used, because a DELETE returns no
      // rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes the account's chats whose id is not in keepIds and leaves other accounts untouched.
   * The SQL is built on each call because the number of placeholders depends on the size of the
   * list.
   */
  public override suspend fun deleteMissing(keepIds: List<String>, accountId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM chats WHERE accountId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND id NOT IN (")
    val _inputSize: Int = keepIds.size
    // Example: a keepIds list of three ids gives DELETE FROM chats WHERE accountId = ? AND id NOT
    // IN (?,?,?). An empty list gives NOT IN (), which SQLite accepts and treats as true for every
    // row, so every chat of that account is deleted.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, accountId)
      // accountId occupies position 1, so the ids start at position 2. With the ids a and b, a is
      // bound to 2 and b to 3, and the counter ends at 4.
      _argIndex = 2
      for (_item: String in keepIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      // Runs the DELETE once for the whole list, inside the same transaction that
      // performSuspending opened.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Overwrites only syncSequence for the keyed chat and leaves every other column as it is; a
   * missing chat means no row changes.
   */
  public override suspend fun setSyncSequence(
    chatId: String,
    sequence: String,
    accountId: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE chats SET syncSequence = ? WHERE accountId = ? AND id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The SET parameter comes first in the SQL, so sequence takes position 1 and the key values
      // take positions 2 and 3.
      _stmt.bindText(_argIndex, sequence)
      _argIndex = 2
      _stmt.bindText(_argIndex, accountId)
      _argIndex = 3
      _stmt.bindText(_argIndex, chatId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun updateNotifications(
    chatId: String,
    accountId: String,
    muted: Boolean,
    muteUntil: String?,
    mentionsOnly: Boolean,
    showPreview: Boolean,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "\n        UPDATE chats SET muted = ?, muteUntil = ?, mentionsOnly = ?, showPreview = ?\n        WHERE accountId = ? AND id = ?\n        "
    // The SQL text carries leading newlines and indentation, which SQLite ignores as whitespace.
    // All four notification columns change in one statement, so a reader sees either all of the
    // old values or all of the new ones.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Each of the three flags is stored as 1 or 0, the same encoding the adapters use.
      val _tmp: Int = if (muted) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      // A null muteUntil stores SQL NULL, which clears any earlier value instead of keeping it.
      if (muteUntil == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, muteUntil)
      }
      _argIndex = 3
      val _tmp_1: Int = if (mentionsOnly) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_1.toLong())
      _argIndex = 4
      val _tmp_2: Int = if (showPreview) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_2.toLong())
      // The key values take positions 5 and 6 because the four SET parameters come first.
      _argIndex = 5
      _stmt.bindText(_argIndex, accountId)
      _argIndex = 6
      _stmt.bindText(_argIndex, chatId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  // Updates the last message only when it is not older than the stored activity time.
  public override suspend fun touch(
    chatId: String,
    messageId: String,
    createdAt: String,
    accountId: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "\n        UPDATE chats SET lastMessageId = ?, lastActivityAt = ?\n        WHERE accountId = ? AND id = ? AND (lastActivityAt IS NULL OR julianday(lastActivityAt) <= julianday(?))\n        "
    // The WHERE clause compares times with julianday, which parses the text, unlike the text
    // ordering in observeAll. When lastActivityAt is NULL, the keyed row is updated. When either
    // value cannot be parsed, julianday returns NULL, the comparison is not true and the row is
    // left unchanged.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, messageId)
      _argIndex = 2
      // createdAt is bound at position 2 as the value to store and again at position 5 as the
      // value compared in the WHERE clause. Both positions receive the same string, so the time
      // that is checked is the time that gets written.
      _stmt.bindText(_argIndex, createdAt)
      _argIndex = 3
      _stmt.bindText(_argIndex, accountId)
      _argIndex = 4
      _stmt.bindText(_argIndex, chatId)
      _argIndex = 5
      // The check uses <=, so a message whose createdAt equals the stored time still passes, and
      // its id replaces lastMessageId.
      _stmt.bindText(_argIndex, createdAt)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty because no converter instance has to be handed in from outside. WelveTecConverters is
     * constructed by this class itself.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
