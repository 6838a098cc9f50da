/*
 * Declares the Room database over five tables with the separator converters, plus the migration
 * from schema 1 to 2 that adds accountId to every table's primary key. The migration rebuilds each
 * table. It creates a _new copy with the new key, copies the old rows across and fills new columns
 * with defaults. Only after all copies are made does it drop the originals, rename the copies and
 * recreate the indexes. Android's open helper runs an upgrade inside a transaction, so one failed
 * statement rolls back the whole migration.
 */
package ru.welvetec.core.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version here must match the end version of ACCOUNT_MIGRATION, or Room cannot find a path for
 * version-1 files.
 */
@Database(
    entities = [
        UserEntity::class,
        ChatEntity::class,
        MessageEntity::class,
        ReadStateEntity::class,
        OutboxEntity::class,
    ],
    version = 2,
    exportSchema = true,
)
/**
 * Registered at database level, so the converters apply to every entity and DAO listed here.
 */
@TypeConverters(WelveTecConverters::class)
abstract class WelveTecDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun chatDao(): ChatDao
    abstract fun messageDao(): MessageDao
    abstract fun readStateDao(): ReadStateDao
    abstract fun outboxDao(): OutboxDao
}

/**
 * This migration must be added to the database builder. Without it, opening a version-1 file at
 * version 2 fails unless the builder allows destructive fallback.
 */
val ACCOUNT_MIGRATION = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `users_new` (`accountId` TEXT NOT NULL, `id` TEXT NOT NULL, `username` TEXT NOT NULL, `displayName` TEXT, `email` TEXT, `bio` TEXT, `avatarUrl` TEXT, `isOnline` INTEGER NOT NULL, `lastSeen` TEXT, `birthday` TEXT, `createdAt` TEXT, `blockedByMe` INTEGER NOT NULL, `blockedMe` INTEGER NOT NULL, PRIMARY KEY(`accountId`, `id`))")
        // Version 1 has no column to derive an owner from, so old user rows are copied with an
        // empty accountId.
        db.execSQL("INSERT INTO `users_new` (`accountId`, `id`, `username`, `displayName`, `email`, `bio`, `avatarUrl`, `isOnline`, `lastSeen`, `birthday`, `createdAt`, `blockedByMe`, `blockedMe`) SELECT '', `id`, `username`, `displayName`, `email`, `bio`, `avatarUrl`, `isOnline`, `lastSeen`, `birthday`, `createdAt`, `blockedByMe`, `blockedMe` FROM `users`")
        db.execSQL("CREATE TABLE IF NOT EXISTS `chats_new` (`accountId` TEXT NOT NULL, `id` TEXT NOT NULL, `isGroup` INTEGER NOT NULL, `name` TEXT, `type` TEXT NOT NULL, `description` TEXT, `avatarUrl` TEXT, `myRole` TEXT NOT NULL, `memberIds` TEXT NOT NULL, `lastMessageId` TEXT, `lastActivityAt` TEXT, `syncedAt` INTEGER NOT NULL, `archived` INTEGER NOT NULL, `muted` INTEGER NOT NULL, `muteUntil` TEXT, `mentionsOnly` INTEGER NOT NULL, `showPreview` INTEGER NOT NULL, `syncSequence` TEXT NOT NULL, PRIMARY KEY(`accountId`, `id`))")
        // The new chat columns get defaults: not archived, not muted, no muteUntil, mentionsOnly
        // off, showPreview on, and syncSequence '0'.
        db.execSQL("INSERT INTO `chats_new` (`accountId`, `id`, `isGroup`, `name`, `type`, `description`, `avatarUrl`, `myRole`, `memberIds`, `lastMessageId`, `lastActivityAt`, `syncedAt`, `archived`, `muted`, `muteUntil`, `mentionsOnly`, `showPreview`, `syncSequence`) SELECT '', `id`, `isGroup`, `name`, `type`, `description`, `avatarUrl`, `myRole`, `memberIds`, `lastMessageId`, `lastActivityAt`, `syncedAt`, 0, 0, NULL, 0, 1, '0' FROM `chats`")
        db.execSQL("CREATE TABLE IF NOT EXISTS `messages_new` (`accountId` TEXT NOT NULL, `id` TEXT NOT NULL, `chatId` TEXT NOT NULL, `senderId` TEXT NOT NULL, `content` TEXT NOT NULL, `isEdited` INTEGER NOT NULL, `isPinned` INTEGER NOT NULL, `replyToId` TEXT, `createdAt` TEXT NOT NULL, `attachments` TEXT NOT NULL, `reactions` TEXT NOT NULL, `delivery` TEXT NOT NULL, `localId` TEXT, PRIMARY KEY(`accountId`, `id`))")
        // A row with a localId uses its senderId as accountId, and other rows get ''. For example,
        // localId 'L1' with senderId 'u7' moves under account 'u7'.
        db.execSQL("INSERT INTO `messages_new` (`accountId`, `id`, `chatId`, `senderId`, `content`, `isEdited`, `isPinned`, `replyToId`, `createdAt`, `attachments`, `reactions`, `delivery`, `localId`) SELECT CASE WHEN localId IS NOT NULL THEN senderId ELSE '' END, `id`, `chatId`, `senderId`, `content`, `isEdited`, `isPinned`, `replyToId`, `createdAt`, `attachments`, `reactions`, `delivery`, `localId` FROM `messages`")
        db.execSQL("CREATE TABLE IF NOT EXISTS `read_states_new` (`accountId` TEXT NOT NULL, `chatId` TEXT NOT NULL, `userId` TEXT NOT NULL, `lastReadAt` TEXT, PRIMARY KEY(`accountId`, `chatId`, `userId`))")
        db.execSQL("INSERT INTO `read_states_new` (`accountId`, `chatId`, `userId`, `lastReadAt`) SELECT '', `chatId`, `userId`, `lastReadAt` FROM `read_states`")
        db.execSQL("CREATE TABLE IF NOT EXISTS `outbox_new` (`accountId` TEXT NOT NULL, `localId` TEXT NOT NULL, `chatId` TEXT NOT NULL, `content` TEXT NOT NULL, `replyToId` TEXT, `createdAt` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `lastError` TEXT, `inFlight` INTEGER NOT NULL, `retryable` INTEGER NOT NULL, PRIMARY KEY(`accountId`, `localId`))")
        // Each outbox row takes the senderId of the old message with the same localId, or '' if
        // there is none. When several messages match, SQLite uses the first row it finds. Every
        // copied row is marked retryable.
        db.execSQL("INSERT INTO `outbox_new` (`accountId`, `localId`, `chatId`, `content`, `replyToId`, `createdAt`, `attempts`, `lastError`, `inFlight`, `retryable`) SELECT COALESCE((SELECT senderId FROM messages WHERE messages.localId = outbox.localId), ''), `localId`, `chatId`, `content`, `replyToId`, `createdAt`, `attempts`, `lastError`, `inFlight`, 1 FROM `outbox`")
        // The drops come after all the copies because the outbox copy above still reads the old
        // messages table.
        db.execSQL("DROP TABLE `users`")
        db.execSQL("ALTER TABLE `users_new` RENAME TO `users`")
        db.execSQL("DROP TABLE `chats`")
        db.execSQL("ALTER TABLE `chats_new` RENAME TO `chats`")
        db.execSQL("DROP TABLE `messages`")
        db.execSQL("ALTER TABLE `messages_new` RENAME TO `messages`")
        db.execSQL("DROP TABLE `read_states`")
        db.execSQL("ALTER TABLE `read_states_new` RENAME TO `read_states`")
        db.execSQL("DROP TABLE `outbox`")
        db.execSQL("ALTER TABLE `outbox_new` RENAME TO `outbox`")
        // DROP TABLE removed the old indexes, so plain CREATE INDEX cannot clash. The names follow
        // Room's index_<table>_<columns> pattern, which Room's schema check compares.
        db.execSQL("CREATE INDEX `index_messages_accountId_chatId_createdAt` ON `messages` (`accountId`, `chatId`, `createdAt`)")
        // This fails, and rolls back the migration, if two copied messages end up with the same
        // accountId and the same non-null localId.
        db.execSQL("CREATE UNIQUE INDEX `index_messages_accountId_localId` ON `messages` (`accountId`, `localId`)")
        db.execSQL("CREATE INDEX `index_outbox_chatId` ON `outbox` (`chatId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_chats_accountId_lastActivityAt` ON `chats` (`accountId`, `lastActivityAt`)")
    }
}
