/*
 * Builds a version-1 database file by hand with plain SQLite, using loosely typed columns and no
 * account ids. It then opens the file through Room with ACCOUNT_MIGRATION and checks that the rows
 * survive with account ids attached. The migration and Room's schema check run when the first DAO
 * call opens the database, so a mismatch fails there.
 */
package ru.welvetec.core.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    /** A version-1 file with the pre-account tables, migrated by ACCOUNT_MIGRATION and validated by Room on open. */
    @Test fun accountMigrationKeepsRowsAndValidates() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Removes any file left by an earlier run and makes sure the databases directory exists.
        val file = context.getDatabasePath("v1.db").apply { parentFile?.mkdirs(); delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            listOf(
                "users(id TEXT PRIMARY KEY NOT NULL, username, displayName, email, bio, avatarUrl, isOnline, lastSeen, birthday, createdAt, blockedByMe, blockedMe)",
                "chats(id TEXT PRIMARY KEY NOT NULL, isGroup, name, type, description, avatarUrl, myRole, memberIds, lastMessageId, lastActivityAt, syncedAt)",
                "messages(id TEXT PRIMARY KEY NOT NULL, chatId, senderId, content, isEdited, isPinned, replyToId, createdAt, attachments, reactions, delivery, localId)",
                "read_states(chatId, userId, lastReadAt, PRIMARY KEY(chatId, userId))",
                "outbox(localId TEXT PRIMARY KEY NOT NULL, chatId, content, replyToId, createdAt, attempts, lastError, inFlight)",
            ).forEach { v1.execSQL("CREATE TABLE $it") }
            v1.execSQL("INSERT INTO chats VALUES ('c1', 0, NULL, 'direct', NULL, NULL, 'member', 'me${'\u001F'}u2', 'm1', '2024-01-01', 5)")
            v1.execSQL("INSERT INTO messages VALUES ('m1', 'c1', 'u2', 'hi', 0, 1, NULL, '2024-01-01', '', '', 'Sent', NULL)")
            v1.execSQL("INSERT INTO messages VALUES ('local_1', 'c1', 'me', 'yo', 0, 0, NULL, '2024-01-02', '', '', 'Pending', 'L1')")
            v1.execSQL("INSERT INTO outbox VALUES ('L1', 'c1', 'yo', NULL, '2024-01-02', 2, 'err', 1)")
            // Version 1 makes Room run ACCOUNT_MIGRATION when it opens the file.
            v1.version = 1
        }
        val db = Room.databaseBuilder(context, WelveTecDatabase::class.java, file.path).addMigrations(ACCOUNT_MIGRATION).build()
        try {
            val box = db.outboxDao().all("me").single()
            // The outbox row is found under "me", the sender of local_1, and keeps its 2 attempts;
            // retryable, which has no version-1 column, reads true.
            assertEquals(listOf("L1", "me", "2", "true"), listOf(box.localId, box.accountId, "${box.attempts}", "${box.retryable}"))
            assertEquals("L1", db.messageDao().byId("local_1", "me")?.localId)
            assertEquals(true, db.messageDao().byId("m1", "")?.isPinned)
            val chat = db.chatDao().byId("c1", "")!!
            // The joined members come back as a list, and syncedAt 5 is not carried over:
            // syncSequence reads 0.
            assertEquals(listOf("me", "u2") to "0", chat.memberIds to chat.syncSequence)
        } finally {
            // Closing in finally releases the file even when an assertion fails.
            db.close()
        }
    }
}
