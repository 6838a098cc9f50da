package ru.welvetec.core.data

import androidx.test.core.app.ApplicationProvider
import java.time.Clock
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.welvetec.android.AppTest
import ru.welvetec.android.ui.chat.ChatViewModel
import ru.welvetec.core.datastore.TokenDataStore
import ru.welvetec.core.model.DeliveryState
import ru.welvetec.core.network.socket.SocketState
import ru.welvetec.stub.Account

/**
 * The data layer's rules, through the repositories of the app's own graph (taken from a view model
 * the graph builds) against the stub server: what waits for the connection goes out when it comes
 * back, a rejected token is refreshed, events of another account arrive through the socket.
 */
class DataRulesTest : AppTest() {
    private lateinit var alice: Account
    private lateinit var bob: Account
    private lateinit var chatId: String

    override fun seed() {
        alice = account("alice", "Alice")
        bob = account("bob", "Bob")
        chatId = server.createDirectChat(alice, bob)
    }

    private val graph by lazy { viewModel<ChatViewModel>() }

    private fun serverMessages(text: String) = synchronized(server.lock) { server.chats.getValue(chatId).messages.filter { it.content == text } }

    private fun cached(chat: String = chatId) = runBlocking { graph.messages.observeMessages(chat).first() }

    /** Stops the stub (the socket drops), runs [block], starts it again and waits for the socket to reconnect. */
    private fun whileServerDown(block: () -> Unit) {
        waitUntil { graph.realtime.connection.value is SocketState.Connected }
        server.stop()
        waitUntil { graph.realtime.connection.value !is SocketState.Connected }
        block()
        server.start()
        waitUntil(20_000) { graph.realtime.connection.value is SocketState.Connected }
    }

    @Test
    fun aMessageThatFailedToSendStaysInTheOutboxAndGoesOutOnReconnect() {
        signIn("alice")
        val texts = listOf("queued while down", "and a second", "and a third")
        whileServerDown {
            val localIds = texts.map { runBlocking { graph.messages.send(chatId, alice.id, it) } }
            settle()
            assertEquals(localIds, runBlocking { graph.messages.outboxDao.all(alice.id) }.map { it.localId })
            assertEquals(DeliveryState.Pending, cached().single { it.content == "queued while down" }.delivery)
        }
        waitUntil { runBlocking { graph.messages.outboxDao.all(alice.id) }.isEmpty() }
        // Sent once each, in the order they were written.
        assertEquals(texts, synchronized(server.lock) { server.chats.getValue(chatId).messages.map { it.content } })
        val sent = serverMessages("queued while down").single()
        assertEquals(alice.id, sent.senderId)
        val local = cached().single { it.content == "queued while down" }
        assertEquals(sent.id, local.id)
        assertEquals(DeliveryState.Sent, local.delivery)
    }

    @Test
    fun anExpiredTokenIsRefreshedOnceForConcurrentRequestsAndTheyAreRetried() {
        signIn("alice")
        val store = TokenDataStore(ApplicationProvider.getApplicationContext())
        val before = runBlocking { store.current() }!!
        // Every access token issued so far has expired; the refresh token has not.
        server.clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(20))
        val results = runBlocking {
            listOf(
                async { graph.chats.sync() == SyncStatus.Synced },
                async { graph.messages.refresh(chatId).offline.not() },
                async { graph.messages.loadPinned(chatId) },
            ).awaitAll()
        }
        assertEquals(listOf(true, true, true), results)
        val after = runBlocking { store.current() }!!
        assertTrue(after.accessToken != before.accessToken)
        // Refresh tokens rotate: a second refresh with the old one would have failed and signed out.
        assertTrue(synchronized(server.lock) { after.refreshToken in server.refreshGrants })
        assertTrue(graph.session.state.value is SessionState.SignedIn)
    }

    @Test
    fun aMessageOfAnotherAccountArrivesThroughTheSocketAndTheCoordinator() {
        signIn("alice")
        waitUntil { graph.realtime.connection.value is SocketState.Connected }
        val incoming = CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.UNDISPATCHED) { graph.realtime.conversations.first() }
        server.sendMessage(bob, chatId, "hi from bob")
        waitUntil { cached().any { it.content == "hi from bob" } }
        val event = runBlocking { withTimeout(5_000) { incoming.await() } } as ConversationEvent.Incoming
        assertEquals("hi from bob", event.message.content)
        assertEquals(bob.id, event.message.senderId)
    }

    @Test
    fun messagesMissedWhileDisconnectedAreFetchedByTheGapSyncOnReconnect() {
        signIn("alice")
        val kept = server.sendMessage(bob, chatId, "seen live")
        waitUntil { cached().any { it.id == kept } }
        whileServerDown {
            server.sendMessage(bob, chatId, "missed one")
            server.sendMessage(bob, chatId, "missed two")
            synchronized(server.lock) { server.deleteMessage(bob, kept) }
        }
        // The chat list carries only the last message; the first one and the deletion come from the sync.
        waitUntil { cached().map { it.content }.sorted() == listOf("missed one", "missed two") }
        assertEquals(
            synchronized(server.lock) { server.chats.getValue(chatId).sequence.toString() },
            runBlocking { graph.chats.chatDao.byId(chatId, alice.id) }!!.syncSequence,
        )
    }

    @Test
    fun readMarksQueuedOfflineAreFlushedOnConnect() {
        val group = server.createGroup(bob, "Team", listOf(alice))
        signIn("alice")
        whileServerDown {
            runBlocking { graph.chats.markRead(setOf(chatId, group), alice.id, Instant.now().toString()) }
            settle()
        }
        waitUntil { synchronized(server.lock) { listOf(chatId, group).all { server.chats.getValue(it).members.getValue(alice.id).lastReadAt != null } } }
    }

    @Test
    fun aDraftIsKeptLocallyWhileTheServerIsDownAndSyncedWhenItIsBack() {
        signIn("alice")
        val owner = alice.id
        whileServerDown {
            graph.drafts.edit(owner, graph.session.generation, chatId, "half a thought")
            Thread.sleep(1_000)
            settle()
            assertEquals("half a thought", graph.drafts.cached(owner, chatId))
        }
        waitUntil { synchronized(server.lock) { server.chats.getValue(chatId).members.getValue(owner).draft } == "half a thought" }
        // A draft written on another device comes down when nothing local is pending.
        synchronized(server.lock) { server.chats.getValue(chatId).members.getValue(owner).draft = "from the laptop" }
        assertEquals("from the laptop", runBlocking { graph.drafts.refresh(owner, graph.session.generation, chatId) })
        assertEquals("from the laptop", graph.drafts.cached(owner, chatId))
    }

    @Test
    fun aSignInThatNeedsASecondFactorFinishesOnlyWithTheMailedCode() {
        server.enableTwoFactor("alice")
        val session = graph.session
        assertEquals(AuthOutcome.NeedsTwoFactor, runBlocking { session.signIn("alice", "password") })
        assertNull(session.selfId)
        // A wrong code gives the server's message and keeps the challenge for the right one.
        val code = server.lastCode(alice.email)!!
        assertEquals(AuthOutcome.Failure("Неверный код"), runBlocking { session.signInWithTwoFactor(if (code == "000000") "111111" else "000000") })
        assertEquals(AuthOutcome.Success, runBlocking { session.signInWithTwoFactor(code) })
        assertEquals(alice.id, session.selfId)
        waitUntil { server.isOnline(alice.id) }
        // A cancelled challenge cannot be finished.
        assertEquals(AuthOutcome.NeedsTwoFactor, runBlocking { session.signIn("alice", "password") })
        session.cancelTwoFactor()
        assertEquals(AuthOutcome.Failure("Начните вход заново"), runBlocking { session.signInWithTwoFactor(server.lastCode(alice.email)!!) })
    }
}
