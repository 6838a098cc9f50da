package ru.welvetec.android

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import ru.welvetec.android.ui.chat.ChatViewModel
import ru.welvetec.core.data.SessionState
import ru.welvetec.core.datastore.TokenDataStore
import ru.welvetec.core.model.Tokens
import ru.welvetec.stub.Account

/**
 * The application starts on its real graph with a session stored by an earlier sign-in against
 * the stub: it restores it from the token store, connects and syncs the chat list into the
 * database; an unreachable server keeps the stored account until it is back; a stored session the
 * server no longer accepts ends signed out.
 */
class AppRestoreTest : AppTest() {
    @get:Rule(order = Int.MIN_VALUE)
    val test = TestName()

    private lateinit var alice: Account
    private lateinit var chatId: String

    private val store get() = TokenDataStore(ApplicationProvider.getApplicationContext())

    override fun seed() {
        alice = account("alice", "Alice")
        chatId = server.createDirectChat(alice, account("bob", "Bob"))
        // What a password sign-in on this device left behind before the app was closed.
        val tokens = server.issueTokens(alice, "phone")
        runBlocking {
            store.save(Tokens(tokens.accessToken, tokens.refreshToken))
            store.setActiveAccount(alice.id)
        }
        if (test.methodName.startsWith("aRevoked")) {
            synchronized(server.lock) { server.revokeDevice(server.devices.getValue(tokens.deviceId)) }
        }
        if (test.methodName.startsWith("anUnreachable")) server.stop()
    }

    @Test
    fun aStoredSessionIsRestoredConnectsAndSyncsTheChatListIntoTheDatabase() {
        waitUntil { activity.session.state.value is SessionState.SignedIn }
        assertEquals(alice.id, activity.session.selfId)
        waitUntil { server.isOnline(alice.id) }
        val chats = viewModel<ChatViewModel>().chats
        waitUntil { runBlocking { chats.chatDao.byId(chatId, alice.id) } != null }
        waitForText("Bob")
    }

    @Test
    fun anUnreachableServerKeepsTheStoredAccountAndItConnectsWhenTheServerIsBack() {
        waitUntil { activity.session.state.value is SessionState.SignedIn }
        assertEquals(alice.id, activity.session.selfId)
        server.start()
        waitUntil(20_000) { server.isOnline(alice.id) }
        val chats = viewModel<ChatViewModel>().chats
        waitUntil { runBlocking { chats.chatDao.byId(chatId, alice.id) } != null }
    }

    @Test
    fun aRevokedStoredSessionEndsSignedOutWithoutConnecting() {
        waitUntil { activity.session.state.value is SessionState.SignedOut }
        waitForText("Sign in to your account")
        assertNull(runBlocking { store.current() })
        assertNull(activity.session.selfId)
        assertFalse(server.isOnline(alice.id))
    }
}
