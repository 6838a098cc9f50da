/*
 * Runs the Room DAOs against an in-memory WelveTecDatabase under Robolectric. Accounts A and B
 * hold rows under the same ids, which proves that each query filters by account. Helpers fill
 * entities with fixed values, so each test varies only the field under test. Reactive queries are
 * either read once with first() or kept open with produceIn; with produceIn, the first emission is
 * taken before a write, and next then waits for the updated list.
 */
package ru.welvetec.core.database

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private const val A = "acctA"
private const val B = "acctB"

@RunWith(RobolectricTestRunner::class)
class DaoTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), WelveTecDatabase::class.java).build()

    @After fun close() = db.close()

    /**
     * s must be 0..9 to keep the format; for example t(3) is "2024-01-01T00:00:03Z", and such
     * strings sort in time order.
     */
    private fun t(s: Int) = "2024-01-01T00:00:0${s}Z"
    /**
     * Each message carries one attachment and one reaction, so equality checks also cover the
     * round trip of the list columns.
     */
    private fun msg(id: String, s: Int, acct: String = A, chat: String = "c1", localId: String? = null, sender: String = "u1", pinned: Boolean = false) =
        MessageEntity(acct, id, chat, sender, "text $id", false, pinned, null, t(s), listOf(AttachmentJson("f", "http://x/f", null, "n", null, 3L)), listOf(ReactionJson("👍", "u2")), "Sent", localId)
    private fun chat(id: String, at: String?, acct: String = A, name: String? = null, last: String? = null) =
        ChatEntity(acct, id, false, name, "direct", null, null, "member", listOf("u1", "u2"), last, at, 0L)
    private fun box(localId: String, s: Int, acct: String = A) = OutboxEntity(localId, acct, true, "c1", "hi", null, t(s), 0, null, false)

    /** Waits on an open channel until an emission matches; the write comes after the first emission. */
    private suspend fun <T> ReceiveChannel<T>.next(match: (T) -> Boolean): T = withTimeout(5_000) {
        // Skips emissions that do not match; withTimeout fails the test after five seconds if none
        // ever does.
        var v = receive(); while (!match(v)) v = receive(); v
    }

    @Test fun messagesOrderIsolationAndOptimisticReplacement() = runBlocking {
        val dao = db.messageDao()
        dao.upsert(listOf(msg("m1", 1), msg("m2", 2), msg("local_1", 2, localId = "L1")))
        dao.upsert(listOf(msg("m1", 1, acct = B), msg("local_1", 2, acct = B, localId = "L1")))
        // Equal createdAt: server row before the 'local_' row.
        assertEquals(listOf("m2", "local_1", "m1"), dao.observeChat("c1", A).first().map { it.id })
        assertEquals(t(1), dao.oldestCreatedAt("c1", A))
        // With 1, oldestPage yields m2, the head of the order above, not m1, the oldest row.
        assertEquals(listOf("m2"), dao.oldestPage("c1", 1, A).map { it.id })

        val chatFlow = dao.observeChat("c1", A).produceIn(this)
        // Consumes the current list, so next only sees emissions caused by the replacement.
        chatFlow.receive()
        // The row with localId L1 in account A is swapped for m3, while B's local_1 must survive.
        dao.replaceOptimistic("L1", msg("m3", 3, localId = "L1"), A)
        assertEquals(listOf("m3", "m2", "m1"), chatFlow.next { it.size == 3 && it[0].id == "m3" }.map { it.id })
        chatFlow.cancel()
        assertNotNull(dao.byId("local_1", B))
        assertEquals(msg("m3", 3, localId = "L1"), dao.newest("c1", A))

        dao.upsert(msg("local_2", 4, localId = "L2"))
        // clearChat drops m3 even though it carries localId L1, yet it keeps local_2, so survival
        // follows the local_ id. B's two rows are untouched.
        dao.clearChat("c1", A)
        assertEquals(listOf("local_2"), dao.observeChat("c1", A).first().map { it.id })
        assertEquals(2, dao.observeChat("c1", B).first().size)
    }

    @Test fun pinnedUnreadAndInboxQueries() = runBlocking {
        val dao = db.messageDao()
        dao.upsert(listOf(msg("m1", 1, pinned = true), msg("m2", 2, sender = "u2"), msg("m3", 3, sender = "u2"), msg("n1", 1, chat = "c2")))
        dao.upsert(msg("m4", 4, acct = B, pinned = true))
        assertEquals(listOf("m1"), dao.observePinned("c1", A).first().map { it.id })
        // Counts c1 messages later than the cursor that u1 did not send. At t(2) only m3 (u2, t3)
        // qualifies; at t(1), m2 joins it. m1 is u1's own message and n1 is in c2.
        assertEquals(1, dao.unreadCount("c1", "u1", t(2), A))
        assertEquals(2, dao.observeUnreadCount("c1", "u1", t(1), A).first())

        db.chatDao().upsert(listOf(chat("c1", t(3), last = "m3"), chat("c2", t(1), last = "n1")))
        val inbox = dao.observeInboxMessages(A).first()
        assertEquals(setOf("c1" to "m3", "c2" to "n1"), inbox.map { it.inboxChatId to it.latest?.id }.toSet())
    }

    @Test fun inboxPreviewAndUnreadPerChat() = runBlocking {
        val dao = db.messageDao()
        // c2 is archived and c3 has neither activity nor messages, yet both must appear in A's
        // inbox; B's c1 must not.
        db.chatDao().upsert(listOf(chat("c1", t(3)), chat("c2", t(2)).copy(archived = true), chat("c3", null), chat("c1", t(4), acct = B)))
        dao.upsert(listOf(msg("m1", 1), msg("m2", 2), msg("m3", 3, sender = A), msg("local_1", 3, localId = "L1", sender = A)))
        dao.upsert(listOf(msg("n1", 1, chat = "c2"), msg("n2", 2, chat = "c2", sender = "u2"), msg("b1", 4, acct = B)))
        // Only this account's own cursor counts: c2 has just another member's, so all of it is unread.
        db.readStateDao().upsert(listOf(ReadStateEntity(A, "c1", A, t(1)), ReadStateEntity(A, "c2", "u1", t(2)), ReadStateEntity(B, "c1", B, t(0))))
        val inbox = dao.observeInboxMessages(A).produceIn(this)
        val first = inbox.receive()
        // In c1, after t(1) there are m2 from u1 and m3 and local_1 from A itself, so only m2 is
        // unread; the latest is m3, which wins the tie with local_1. c2 has no cursor of A, so n1
        // and n2 both count. c3 yields no latest and a count of zero.
        assertEquals(setOf(Triple("c1", "m3", 1), Triple("c2", "n2", 2), Triple("c3", null, 0)), first.map { Triple(it.inboxChatId, it.latest?.id, it.unreadCount) }.toSet())
        // Full equality proves that the preview row reads back with its attachments and reactions
        // intact.
        assertEquals(msg("m3", 3, sender = A), first.single { it.inboxChatId == "c1" }.latest)
        db.readStateDao().upsert(listOf(ReadStateEntity(A, "c1", A, t(2))))
        // Moving A's cursor to t(2) means m2 is no longer later than it, so c1 drops to 0; next
        // skips emissions that still show 1.
        assertEquals(0, inbox.next { l -> l.single { it.inboxChatId == "c1" }.unreadCount != 1 }.single { it.inboxChatId == "c1" }.unreadCount)
        inbox.cancel()
    }

    @Test fun chatsUpsertFlowAndDeleteMissing() = runBlocking {
        val dao = db.chatDao()
        val all = dao.observeAll(A).produceIn(this)
        // The first emission is the empty list, sent before any write.
        assertEquals(emptyList<ChatEntity>(), all.receive())
        dao.upsert(listOf(chat("c1", t(1)), chat("c2", null), chat("c3", t(2))))
        dao.upsert(listOf(chat("c1", t(1), acct = B)))
        // Chats run from newest lastActivityAt to oldest, with the chat lacking activity last: c3
        // (t2), c1 (t1), c2 (null). B's c1 does not count toward the size of 3.
        assertEquals(listOf("c3", "c1", "c2"), all.next { it.size == 3 }.map { it.id })
        all.cancel()

        dao.upsert(listOf(chat("c1", t(1), name = "renamed")))
        // Upserting an existing id replaces the whole row.
        assertEquals(chat("c1", t(1), name = "renamed"), dao.byId("c1", A))

        // Deletes A's chats whose ids are not listed. An empty list then deletes all of A's chats,
        // while B's c1 stays.
        dao.deleteMissing(listOf("c2", "c3"), A)
        assertEquals(listOf("c3", "c2"), dao.observeAll(A).first().map { it.id })
        dao.deleteMissing(emptyList(), A)
        assertEquals(0, dao.observeAll(A).first().size)
        assertNotNull(dao.byId("c1", B))
    }

    @Test fun outboxFailureAndRelease() = runBlocking {
        val dao = db.outboxDao()
        dao.put(box("x", 2)); dao.put(box("y", 1)); dao.put(box("x", 1, acct = B))
        // Outbox rows come in createdAt order, so y (t1) precedes x (t2). B's x shares the local
        // id but not the account.
        assertEquals(listOf("y", "x"), dao.all(A).map { it.localId })

        dao.setInFlight("x", true, A)
        dao.recordFailure("x", "boom", false, A)
        // One failure counts one attempt and stores the error and the retryable flag. Every other
        // field must still equal box's row.
        assertEquals(box("x", 2).copy(attempts = 1, lastError = "boom", retryable = false), dao.byLocalId("x", A))

        dao.setInFlight("y", true, A); dao.setInFlight("x", true, B)
        // Only A's rows are released: B's x, set in flight just before, stays in flight.
        dao.releaseAll(A)
        assertEquals(listOf(false, false), dao.all(A).map { it.inFlight })
        assertEquals(true, dao.byLocalId("x", B)?.inFlight)
        dao.remove("x", A)
        assertNull(dao.byLocalId("x", A))
    }

    @Test fun usersAndReadStatesPerAccount() = runBlocking {
        val dao = db.userDao()
        fun user(id: String, acct: String, name: String) = UserEntity(acct, id, name, null, null, null, null, true, null, null, null, false, true)
        assertNull(dao.observe("u1", A).first())
        dao.upsert(listOf(user("u1", A, "a1"), user("u2", A, "a2"), user("u1", B, "b1")))
        dao.upsert(listOf(user("u2", A, "a2!")))
        // Unknown ids such as "zz" are skipped, and u2's second upsert replaced its name. The
        // names are sorted because the order of byIds is not asserted.
        assertEquals(listOf("a1", "a2!"), dao.byIds(listOf("u1", "u2", "zz"), A).map { it.username }.sorted())
        assertEquals(user("u1", B, "b1"), dao.observe("u1", B).first())
        assertEquals(2, dao.observeAll(A).first().size)

        val reads = db.readStateDao()
        reads.upsert(listOf(ReadStateEntity(A, "c1", "u1", t(1)), ReadStateEntity(B, "c1", "u1", t(2))))
        // The later upsert overwrites A's cursor for the same chat and user instead of adding a
        // second row.
        reads.upsert(listOf(ReadStateEntity(A, "c1", "u1", t(3))))
        assertEquals(t(3), reads.observeCursor("c1", "u1", A).first())
        assertEquals(1, reads.observeAll(B).first().size)
    }
}
