/*
 * Drives alice's chat screen end to end against the stub server. Each test seeds messages, opens
 * the chat with bob from the chat list and works the UI through the base helpers (send, longPress,
 * tapText, described). It then polls until the result shows up in the server's stored messages or
 * in the chat view model's state, because sends, reads and socket events arrive asynchronously.
 * seed gives alice two direct chats, one with carol and then one with bob, so the forwarding and
 * draft tests have a second chat to move to.
 */
package ru.welvetec.android.ui.chat

import android.content.ClipboardManager
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipeRight
import java.time.Clock
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.shadows.ShadowLooper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import ru.welvetec.core.model.DeliveryState
import ru.welvetec.stub.block
import ru.welvetec.stub.draftOf
import ru.welvetec.stub.lastReadAt
import ru.welvetec.stub.setDraft
import ru.welvetec.stub.storedMessages

/** The chat screen's jobs, driven through MainActivity against the stub server. */
class ChatScreenTest : ChatTest() {
    /**
     * Id of the alice–bob chat. It stays empty until seed runs, and stored() and every test read
     * it.
     */
    private var chatId = ""
    private var carolChat = ""

    /**
     * When a test fails, prints the whole unmerged semantics tree with no depth limit, so the
     * failing screen can be read from the log.
     */
    @get:Rule
    val dump = object : TestWatcher() {
        override fun failed(e: Throwable?, description: Description?) {
            // runCatching keeps a failure while dumping, for example when there is no root to
            // find, from replacing the test's own failure.
            runCatching { println("TREE " + compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE)) }
        }
    }

    /**
     * carolChat is created before chatId, so bob's chat is the later of alice's two direct chats.
     */
    override fun seed() {
        val alice = account("alice", "Alice")
        val bob = account("bob", "Bob")
        carolChat = server.createDirectChat(alice, account("carol", "Carol"))
        chatId = server.createDirectChat(alice, bob)
    }

    /**
     * Returns the newest stored message in bob's chat whose content equals text exactly. last
     * throws if there is none, so each caller first waits for the message to reach the server.
     */
    private fun stored(text: String) = server.storedMessages(chatId).last { it.content == text }

    @Test
    fun openingAChatShowsHistoryWithDaysPagesBackAndMarksRead() {
        // Moving the server clock back three days puts the ten "old" messages on another day.
        // Their separator is then dated, for instance, "7 May" when today is 10 May.
        server.clock = Clock.offset(Clock.systemUTC(), Duration.ofDays(-3))
        // A few milliseconds apart, so that their times order them.
        repeat(10) { server.sendMessage(bob, chatId, "old $it"); Thread.sleep(3) }
        server.clock = Clock.systemUTC()
        // With sixty "new" messages the chat holds 70 in all, and the last one, "new 59", is what
        // the screen waits for after opening.
        repeat(60) { server.sendMessage(bob, chatId, "new $it"); Thread.sleep(3) }
        openChat()
        waitForText("new 59")
        // Opening the chat makes the server record a last-read time for alice.
        waitUntil { server.lastReadAt(chatId, alice) != null }
        // Scrolling back to the top of the list loads the older page and its day separators.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(49)
        // Scrolling toward the end of the loaded items fetches the older page. The view model then
        // holds all 70 messages, and only after that does index 69 exist to scroll to.
        waitUntil { chatViewModel().state.value.messages.size == 70 }
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(69)
        waitForText("old 0")
        // Formatted with the same "d MMMM" pattern and default locale as the separator, so the
        // strings can match.
        waitForText(LocalDate.now().minusDays(3).format(DateTimeFormatter.ofPattern("d MMMM")))
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(59)
        // Back among today's messages, their separator reads "Today".
        waitForText("Today")
    }

    @Test
    fun sendingShowsAtOnceQueuesOfflineAndRecoversARefusedMessage() {
        openChat()
        send("hello bob")
        waitForText("hello bob")
        waitUntil { server.storedMessages(chatId).any { it.content == "hello bob" } }

        // With the server stopped, the message must still show at once. It reaches the server only
        // after the restart, hence the longer 20-second wait.
        server.stop()
        send("while offline")
        waitForText("while offline")
        server.start()
        waitUntil(20_000) { server.storedMessages(chatId).any { it.content == "while offline" } }

        // After bob blocks alice the server refuses the message. Its delivery turns Failed, and
        // Restore puts its text back into the composer.
        server.block(bob, alice)
        send("refused")
        waitUntil { chatViewModel().state.value.messages.any { it.content == "refused" && it.delivery == DeliveryState.Failed } }
        longPress("refused")
        // The menu's last entry lies below the small test window: its action, not a touch.
        waitForText("Restore", substring = false)
        // Takes the first match and fires its OnClick action directly, because the entry lies
        // outside the window and cannot be touched.
        compose.onAllNodesWithText("Restore")[0].performSemanticsAction(SemanticsActions.OnClick)
        waitUntil { chatViewModel().composerText.value == "refused" }
    }

    @Test
    fun replyingFromTheMenuAndBySwipeQuotesTheMessageAndTheQuoteJumpsToIt() {
        // "question one" is the oldest, followed by thirty fillers a minute apart. "see above"
        // quotes it by id, so the original sits more than thirty messages up.
        sendInOrder(bob, chatId, "question one", *Array(30) { "filler $it" })
        val question = stored("question one").id
        server.sendMessage(bob, chatId, "see above", replyToId = question)
        openChat()
        // The quoted message is far up the chat: tapping the quote scrolls to it.
        waitForText("see above")
        // At first the text is visible only inside the quote of "see above", so this click taps
        // the quote.
        waitForText("question one").performClick()
        // Once the jump is done, the original message's swipe container, tagged with its id, is
        // composed.
        waitUntil { compose.onAllNodes(androidx.compose.ui.test.hasTestTag("message-swipe-$question")).fetchSemanticsNodes().isNotEmpty() }

        // Swiping the original right starts a reply to it.
        compose.onNodeWithTag("message-swipe-$question").performTouchInput { swipeRight() }
        waitForText("Replying to")
        send("answer one")
        waitUntil { server.storedMessages(chatId).any { it.content == "answer one" } }
        // The reply link is checked on the server's copy, not just on screen.
        assertEquals(question, stored("answer one").replyToId)

        // Returns to the bottom so "see above" is on screen for the long press.
        described("Jump to latest").performClick()
        longPress("see above")
        tapText("Reply")
        waitForText("Replying to")
        send("answer two")
        waitUntil { server.storedMessages(chatId).any { it.content == "answer two" } }
        assertEquals(stored("see above").id, stored("answer two").replyToId)
    }

    @Test
    fun editingAMessageSavesTheNewText() {
        openChat()
        send("typo here")
        // Only a sent message (acknowledged by the server) can be edited.
        waitUntil { chatViewModel().state.value.messages.any { it.content == "typo here" && it.delivery == DeliveryState.Sent } }
        longPress("typo here")
        tapText("Edit")
        waitForText("Editing")
        // Editing fills the composer with the old text. send only inserts text, so without
        // clearing, the saved text would be "typo here" with "fixed text" added.
        compose.onNode(hasSetTextAction()).performTextClearance()
        send("fixed text")
        // The server must store the new text with its edited flag set.
        waitUntil { server.storedMessages(chatId).any { it.content == "fixed text" && it.isEdited } }
        waitForText("fixed text")
    }

    @Test
    fun deletingWaitsForTheUndoWindowAndSeveralGoAtOnce() {
        server.sendMessage(alice, chatId, "mine one")
        server.sendMessage(alice, chatId, "mine two")
        server.sendMessage(bob, chatId, "theirs")
        openChat()
        // Undo within the window keeps the message.
        longPress("theirs")
        tapText("Delete")
        tapText("Delete for me")
        tapText("Undo")
        // Advances the main looper 11 seconds, past the undo window. Since Undo was tapped, no
        // message may end up hidden for anyone.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
        settle()
        assertTrue(server.storedMessages(chatId).none { it.hiddenFor.isNotEmpty() })

        // Two of mine selected and deleted for everyone once the window is over.
        longPress("mine one")
        tapText("Select")
        // In selection mode a tap adds the message to the selection, giving the bar its "2
        // selected" count.
        waitForText("mine two").performClick()
        waitForText("2 selected")
        // The selection bar's delete is an icon, found by its content description.
        compose.onNodeWithContentDescription("Delete").performClick()
        tapText("Delete for everyone")
        waitForText("Undo", substring = false)
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
        // Both of alice's messages are deleted only after the advanced looper has closed the
        // window.
        waitUntil { server.storedMessages(chatId).count { it.deleted } == 2 }
        // Once the deletion is done, its card goes.
        waitUntil { gone("Undo") }
    }

    @Test
    fun forwardingSendsTheMessageToAnotherChat() {
        server.sendMessage(bob, chatId, "worth sharing")
        openChat()
        longPress("worth sharing")
        tapText("Forward")
        waitForText("Forward to…")
        tapText("Carol")
        // A forwarded message is stored in ForwardCodec's encoded form, so the encoded original is
        // what must appear in carol's chat.
        waitUntil { server.storedMessages(carolChat).any { it.content == ForwardCodec.encode("worth sharing") } }
    }

    @Test
    fun copyingSelectingTextAndTheMultiSelectBarPutTextOnTheClipboard() {
        sendInOrder(bob, chatId, "first line", "second line")
        openChat()
        longPress("first line")
        tapText("Copy")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // A single copy puts the message text alone on the clipboard.
        waitUntil { clipboard.primaryClip?.getItemAt(0)?.text?.toString() == "first line" }

        longPress("second line")
        tapText("Select text")
        // "Select text" shows the message in a dialog. It is matched in the unmerged tree as text
        // under a dialog node.
        waitUntil { compose.onAllNodes(androidx.compose.ui.test.hasText("second line") and androidx.compose.ui.test.hasAnyAncestor(androidx.compose.ui.test.isDialog()), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // Back closes the dialog, and the dialog check below confirms that before the next long
        // press.
        Espresso.pressBackUnconditionally()
        waitUntil { compose.onAllNodes(androidx.compose.ui.test.isDialog()).fetchSemanticsNodes().isEmpty() }

        longPress("first line")
        tapText("Select")
        waitForText("second line").performClick()
        waitForText("2 selected")
        compose.onNodeWithContentDescription("Copy").performClick()
        // Copying from the multi-select bar joins the selected texts with newlines, "first line"
        // before "second line".
        waitUntil { clipboard.primaryClip?.getItemAt(0)?.text?.toString() == "first line\nsecond line" }
    }

    @Test
    fun theContextMenuFocusesTheBubbleAndClosesOnBack() {
        server.sendMessage(bob, chatId, "focus me")
        openChat()
        longPress("focus me")
        waitForText("Reply", substring = false)
        // The menu's reaction entry is found by its exact content description.
        described("👍, Add reaction")
        // A system back press closes the menu, after which "Reply" is no longer in the tree.
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { gone("Reply") }
    }

    @Test
    fun theHeaderShowsTitlePresenceTypingAndCallButtons() {
        // Bob's socket connection makes him show as online. use disconnects it at the end of the
        // block.
        Peer(server, bob).use { peer ->
            openChat()
            waitForText("online")
            // emit returns only after the server acknowledges the event, so the header's change
            // comes from the delivered event.
            peer.emit("typing:start", "chatId" to chatId)
            waitForText("typing…")
            peer.emit("typing:stop", "chatId" to chatId)
            waitForText("online")
            described("Call")
            described("Video call")
            described("Actions").performClick()
            waitForText("Search messages")
            waitForText("Pinned messages")
        }
    }

    @Test
    fun draftsAreKeptPerChatSyncedAndTypingIsAnnounced() {
        // Carol's draft is set on the server before alice signs in, so it can only reach the
        // device from the server.
        server.setDraft(carolChat, alice, "from my laptop")
        Peer(server, bob).use { peer ->
            openChat()
            type("half written")
            // Typing in the composer announces typing:start to bob's socket.
            waitUntil { peer.received("typing:start").isNotEmpty() }
            waitUntil { server.draftOf(chatId, alice) == "half written" }
            activity.onBackPressedDispatcher.onBackPressed()
            waitForText("Carol").performClick()
            // Each chat's composer is loaded with that chat's own draft: the server's text for
            // carol, and alice's unsent text once back in bob's chat.
            waitUntil { chatViewModel().composerText.value == "from my laptop" }
            activity.onBackPressedDispatcher.onBackPressed()
            waitForText("Bob").performClick()
            waitUntil { chatViewModel().composerText.value == "half written" }
        }
    }
}
