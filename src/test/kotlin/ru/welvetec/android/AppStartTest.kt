/*
 * Starts MainActivity signed out against a stub where alice and bob share a direct chat, then
 * signs alice in through the sign-in form as a user would. Before typing, it checks that the
 * session is signed out and that the stub sees alice offline. After the click, it waits for Bob's
 * chat to arrive over the socket and for alice to be online, then checks the session's username.
 */
package ru.welvetec.android

import androidx.compose.ui.test.hasImeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.input.ImeAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.welvetec.core.data.SessionState

/** The application starts on its real graph: signed out it shows sign-in; signing in connects. */
class AppStartTest : AppTest() {
    /**
     * Runs before the activity starts, so the chat already exists on the stub and sign-in alone
     * must bring it to the screen.
     */
    override fun seed() {
        val alice = account("alice", "Alice")
        server.createDirectChat(alice, account("bob", "Bob"))
    }

    @Test
    fun signedOutItShowsSignInAndSigningInSyncsTheChatListOverTheSocket() {
        waitForText("Sign in to your account")
        assertTrue(activity.session.state.value is SessionState.SignedOut)
        assertTrue(server.account("alice")!!.let { !server.isOnline(it.id) })

        // The two fields are told apart by their keyboard action: Next marks the username field
        // and Done marks the password field.
        compose.onNode(hasSetTextAction() and hasImeAction(ImeAction.Next)).performTextInput("alice")
        compose.onNode(hasSetTextAction() and hasImeAction(ImeAction.Done)).performTextInput("password")
        compose.onNodeWithText("Sign in").performClick()

        waitForText("Bob")
        waitUntil { server.isOnline(server.account("alice")!!.id) }
        assertEquals("alice", (activity.session.state.value as SessionState.SignedIn).user.username)
    }
}
