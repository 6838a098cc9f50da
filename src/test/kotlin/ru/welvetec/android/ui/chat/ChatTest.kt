package ru.welvetec.android.ui.chat

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import java.time.Clock
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.robolectric.annotation.Config
import ru.welvetec.android.AppTest
import ru.welvetec.core.data.AuthOutcome
import ru.welvetec.stub.Account

/**
 * The chat tests' base: alice is signed in on the device, a chat is opened from the chat list and
 * driven through its own screen. A phone-sized window, so the header and menus lay out as on a
 * device.
 */
@Config(qualifiers = "w411dp-h891dp")
abstract class ChatTest : AppTest() {
    val alice: Account get() = server.account("alice")!!
    val bob: Account get() = server.account("bob")!!

    /** Signs alice in while the main looper keeps running (the app posts to it while signing in). */
    fun signInAlice() {
        val session = activity.session
        val outcome = GlobalScope.async(Dispatchers.IO) { session.signIn("alice", "password") }
        waitUntil(30_000) { outcome.isCompleted }
        @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
        check(outcome.getCompleted() is AuthOutcome.Success) { "sign-in failed: ${outcome.getCompleted()}" }
        settle()
    }

    /** Messages from [sender], a minute apart (oldest first), so their order is their time order. */
    fun sendInOrder(sender: Account, chatId: String, vararg texts: String) {
        texts.forEachIndexed { i, text ->
            server.clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(i - texts.size.toLong()))
            server.sendMessage(sender, chatId, text)
        }
        server.clock = Clock.systemUTC()
    }

    fun openChat(title: String = "Bob") {
        signInAlice()
        waitForText(title).performClick()
        waitUntil { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The chat screen's own view model: ChatScreen keys it by the account scope. */
    fun chatViewModel(): ChatViewModel =
        ViewModelProvider(activity)["chat-${alice.id}:${activity.session.generation}", ChatViewModel::class.java]

    fun type(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
    }

    fun send(text: String) {
        type(text)
        compose.onNodeWithContentDescription("Send").performClick()
        settle(1)
    }

    fun longPress(text: String) {
        waitForText(text).performTouchInput { longClick() }
        settle()
    }

    /** Taps a menu or sheet entry by its exact text. */
    fun tapText(label: String) {
        waitForText(label, substring = false)
        compose.onAllNodesWithText(label, useUnmergedTree = true)[0].performClick()
        settle()
    }

    fun described(description: String, substring: Boolean = false): SemanticsNodeInteraction {
        waitUntil { compose.onAllNodes(hasContentDescription(description, substring)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(hasContentDescription(description, substring))[0]
    }

    fun gone(text: String): Boolean =
        compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
}
