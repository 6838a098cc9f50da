/*
 * Drives the Chats tab as alice. seed builds four chats with a known order of activity, and each
 * test signs in and works the screen through shared helpers (see, tap, await, count) and local
 * ones (row, swipe, select, tapIcon). Results are checked on the stub server, whose chats,
 * settings and folders are read inside synchronized(server.lock), or in ChatListViewModel's state.
 * The "jobs" tests go through the UI. The "rules" tests call the view model directly and compare
 * its rows by title through titles. Row order is read from semantics bounds, so it is the
 * top-to-bottom order on screen.
 */
package ru.welvetec.android.ui.chats

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import ru.welvetec.android.AppTest
import ru.welvetec.android.MainActivity
import ru.welvetec.android.ui.chat.Peer
import ru.welvetec.android.ui.group.await
import ru.welvetec.android.ui.group.count
import ru.welvetec.android.ui.group.nodes
import ru.welvetec.android.ui.group.see
import ru.welvetec.android.ui.group.tap
import ru.welvetec.android.ui.group.tapDescribed
import ru.welvetec.android.ui.group.textContrast
import ru.welvetec.core.designsystem.theme.WelveTecDarkColors
import ru.welvetec.stub.Account
import ru.welvetec.stub.alertsOf
import ru.welvetec.stub.lastReadAt
import ru.welvetec.stub.setDraft

/**
 * The Chats tab, driven through MainActivity as alice against the stub. Alice has a
 * direct chat with carol (her own last message), then a newer one with bob (bob's unread
 * "hello from bob"), a group "Hikers" she owns with bob, and an empty chat with dave.
 */
@Config(qualifiers = "w360dp-h1600dp") // a tall screen: every row of the list is shown
class ChatListTest : AppTest() {
    /**
     * Set in seed. Reading them before seed runs throws.
     */
    private lateinit var alice: Account
    private lateinit var bob: Account
    private lateinit var carol: Account
    private lateinit var dave: Account
    /**
     * Chat ids, empty until seed assigns them.
     */
    private var hikers = ""
    private var daveChat = ""
    private var carolChat = ""
    private var bobChat = ""

    override fun seed() {
        alice = account("alice")
        bob = account("bob")
        carol = account("carol")
        dave = account("dave")
        // Creation order sets the list: bob's newer message leads, carol's chat has alice's own
        // "see you", and Hikers and dave's chat have no messages. That gives Bob, Carol, Hikers,
        // Dave.
        hikers = server.createGroup(alice, "Hikers", listOf(bob))
        daveChat = server.createDirectChat(alice, dave)
        carolChat = server.createDirectChat(alice, carol)
        server.sendMessage(alice, carolChat, "see you")
        bobChat = server.createDirectChat(alice, bob)
        // Keeps bob's message strictly later than carol's "see you", so Bob's row sorts first.
        Thread.sleep(5) // bob's message is the newer one
        server.sendMessage(bob, bobChat, "hello from bob")
    }

    // ---- jobs ----------------------------------------------------------------------------------

    @Test
    fun theListIsLiveWithPreviewsUnreadCountsPresenceAndTheOfflineCache() {
        signIn("alice")
        see("hello from bob")
        // order sorts the given titles by each row's top edge, so the order of the arguments does
        // not matter.
        assertEquals(listOf("Bob", "Carol", "Hikers", "Dave"), order("Bob", "Carol", "Dave", "Hikers"))
        // alice's own last message is previewed with a "You: " prefix.
        see("You: ", substring = true)
        await(hasContentDescription("1 unread message"))
        // The selected folder's count is drawn on the accent.
        assertTrue(textContrast(hasAnyAncestor(isSelected() and hasAnyChild(hasText("All"))) and !hasText("All"), WelveTecDarkColors.brand) >= 3f)

        // A message over the socket moves its chat up with its preview and count.
        server.sendMessage(carol, carolChat, "news from carol")
        see("news from carol")
        // Carol's message makes her chat the most recent, so her row moves above Bob's.
        waitUntil { order("Bob", "Carol") == listOf("Carol", "Bob") }
        await(hasContentDescription("1 unread message"))
        // Both Bob's and Carol's rows now show one unread message each.
        assertEquals(2, nodes(hasContentDescription("1 unread message")).fetchSemanticsNodes().size)

        // Presence of a peer whose chat has no messages yet.
        assertEquals(0, count("online"))
        // Dave's chat has no messages, yet his connecting peer makes "online" appear. Leaving use
        // disconnects him, and the label goes again.
        Peer(server, dave).use { see("online") }
        waitUntil { count("online") == 0 }

        // Another activity opened while the server is down shows the cached list.
        server.stop()
        // With the server stopped, a fresh activity can only show these previews from the cache,
        // including carol's message that arrived over the socket.
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("news from carol")
            waitForText("hello from bob")
        }
        server.start()
    }

    /**
     * On Robolectric's default window width: Robolectric gives a dialog's window no real frame, so
     * every traversal measures it at the preferred dialog width (320dp) and again at the window's,
     * and wider than 320dp the editor's text field is re-measured without end.
     */
    @Test
    @Config(qualifiers = "w320dp-h1600dp")
    fun foldersAreCreatedAndEditedAndTheDraftsFolderListsDrafts() {
        signIn("alice")
        see("hello from bob")
        // Created through the folder editor: a name and a rule.
        tapIcon("Create folder")
        // The last editable node is taken as the editor's name field, since the search field can
        // also be in the tree.
        nodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().lastIndex] }.performTextInput("Work")
        tap("Groups")
        tap("Save")
        // serverFolder reads the folder named "Work" from alice's folders on the server. Its rules
        // become ["groups"].
        waitUntil { serverFolder()["rules"] == listOf("groups") }
        tap("Work")
        see("Hikers")
        // A groups-only folder hides both direct chats.
        waitUntil { count("hello from bob") == 0 && count("see you") == 0 }

        // Edited from the folder's tab: Bob's chat included, red.
        nodes(hasText("Work") and hasClickAction())[0].performTouchInput { longClick() }
        settle()
        // In the editor, tapping Bob includes his direct chat alongside the group rule.
        tap("Bob")
        tapDescribed("Red")
        tap("Save")
        // include holds exactly bob's chat id, and the colour is saved as "red". The row then
        // shows in Work despite the groups rule.
        waitUntil { serverFolder()["include"] == listOf(bobChat) }
        assertEquals("red", serverFolder()["color"])
        see("hello from bob")

        // A draft kept on the server reaches the list once the chat is opened; Drafts lists it.
        server.setDraft(carolChat, alice, "half a thought")
        tap("All")
        tap("Carol")
        // The "Call" button shows that the chat screen is open, which is when the server draft is
        // loaded.
        waitUntil { nodes(hasContentDescription("Call")).fetchSemanticsNodes().isNotEmpty() }
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        // After going back, Carol's row shows the draft with a "Draft:" prefix.
        see("Draft:")
        tap("Drafts")
        see("half a thought")
        // Drafts lists only chats with drafts, so Bob and Hikers drop out.
        waitUntil { count("hello from bob") == 0 && count("Hikers") == 0 }
    }

    @Test
    fun aChatIsPinnedAndUnpinnedFromItsSwipeActions() {
        signIn("alice")
        see("hello from bob")
        swipe("Carol")
        tapIcon("Pin")
        // Pinning is stored in alice's "mw-pinned-chats" setting. A pinned chat leads the list, so
        // Carol moves above the more recent Bob.
        waitUntil { alice.settings["mw-pinned-chats"] == listOf(carolChat) }
        waitUntil { order("Bob", "Carol") == listOf("Carol", "Bob") }

        swipe("Carol")
        tapIcon("Unpin")
        // Unpinning leaves an empty list, and activity alone orders the rows again, putting Bob
        // first.
        waitUntil { alice.settings["mw-pinned-chats"] == emptyList<String>() }
        waitUntil { order("Bob", "Carol") == listOf("Bob", "Carol") }
    }

    @Test
    fun aChatIsArchivedShownInTheArchiveAndUnarchived() {
        signIn("alice")
        see("hello from bob")
        swipe("Bob")
        tapIcon("Archive")
        // Archiving sets the flag on alice's membership of the chat, and the row leaves the main
        // list.
        waitUntil { archived(bobChat) }
        waitUntil { count("hello from bob") == 0 }

        tap("Open archive")
        see("hello from bob")
        // The archive shows only archived chats, so Carol's "see you" is absent.
        assertEquals(0, count("see you"))
        swipe("Bob")
        tapIcon("Unarchive")
        waitUntil { !archived(bobChat) }
        // An unarchived chat leaves the archive view at once, and Back shows it in the main list
        // again.
        waitUntil { count("hello from bob") == 0 }
        tapDescribed("Back")
        see("hello from bob")
        see("see you")
    }

    @Test
    fun aChatIsMutedFromItsActions() {
        signIn("alice")
        see("Hikers")
        actions("Hikers")
        tap("Mute")
        tap("Until I turn them back on")
        tap("Apply")
        // The mute is saved on the server for alice in Hikers, and the row then shows a Mute icon,
        // found in the unmerged tree.
        waitUntil { server.alertsOf(hikers, alice).muted }
        waitUntil { compose.onAllNodes(hasContentDescription("Mute"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

        actions("Hikers")
        tap("Unmute")
        tap("Notifications on")
        tap("Apply")
        waitUntil { !server.alertsOf(hikers, alice).muted }
    }

    @Test
    fun severalChatsAreSelectedAndMarkedReadArchivedUnarchivedAndDeleted() {
        // Sent before sign-in, so both Bob and Carol start unread.
        server.sendMessage(carol, carolChat, "news from carol")
        signIn("alice")
        see("news from carol")
        // select long-presses the first row to enter selection mode, then taps the rest.
        select("Bob", "Carol")
        see("2 selected")
        tapIcon("Mark as read")
        see("2 chats marked as read")
        waitUntil { server.lastReadAt(bobChat, alice) != null && server.lastReadAt(carolChat, alice) != null }
        // Every unread badge is gone, matched by any content description containing "unread".
        assertEquals(0, nodes(hasContentDescription("unread", substring = true)).fetchSemanticsNodes().size)

        select("Bob", "Carol")
        tapIcon("Archive")
        see("2 chats archived")
        waitUntil { archived(bobChat) && archived(carolChat) }

        tap("Open archive")
        select("Bob", "Carol")
        tapIcon("Unarchive")
        waitUntil { !archived(bobChat) && !archived(carolChat) }
        tapDescribed("Back")

        select("Bob", "Carol")
        tapIcon("Delete chat")
        // The confirmation shows the same "Delete chat" label, and last = true is passed so the
        // confirming entry is the one tapped.
        tap("Delete chat", last = true)
        // The chats are removed from the server's map, not just hidden.
        waitUntil { synchronized(server.lock) { bobChat !in server.chats && carolChat !in server.chats } }
        waitUntil { count("Bob") == 0 && count("Carol") == 0 }
    }

    @Test
    fun aGroupIsLeftAndAChatDeleted() {
        // bob owns this group and alice is only a member, so Leave is offered to her.
        val club = server.createGroup(bob, "Book club", listOf(alice))
        signIn("alice")
        see("Book club")
        actions("Book club")
        tap("Leave")
        // Leaving removes alice from the members while the group itself stays on the server.
        waitUntil { synchronized(server.lock) { alice.id !in server.chats.getValue(club).members } }
        waitUntil { count("Book club") == 0 }

        actions("Bob")
        // A direct chat offers no Leave, only Delete chat.
        assertEquals(0, count("Leave"))
        tap("Delete chat")
        tap("Delete chat", last = true)
        waitUntil { synchronized(server.lock) { bobChat !in server.chats } }
        waitUntil { count("hello from bob") == 0 }
    }

    @Test
    fun searchFindsChatsMessagesAndOpensAMessage() {
        signIn("alice")
        see("hello from bob")
        tapDescribed("Search chats")
        searchField().performTextInput("car")
        // "car" matches Carol alone among the chat titles and member names.
        waitUntil { count("Carol") == 1 && count("Bob") == 0 }

        // Replaces the query rather than adding to it.
        searchField().performTextReplacement("hello")
        tap("Messages")
        see("hello from bob")
        // The selected scope tab keeps a contrast of at least 3 against the brand colour.
        assertTrue(textContrast(hasText("Messages"), WelveTecDarkColors.brand) >= 3f)
        assertEquals(1, count("Bob"))
        tap("hello from bob")
        // Tapping a message hit opens its chat, shown by the header's "Call" button.
        waitUntil { nodes(hasContentDescription("Call")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aFoundUserOpensADirectChatAndTheNewMenuLeadsToNewChatAndNewGroup() {
        signIn("alice")
        see("hello from bob")
        // erin is created after sign-in and belongs to no chat, so "eri" can only find her through
        // the server's user search.
        val erin = account("erin")
        tapDescribed("New chat")
        tap("New chat")
        searchField().performTextInput("eri")
        see("@erin")
        tap("Erin")
        var chat: String? = null
        // Captures the id of the direct chat the server created with erin once tapping her opens
        // it.
        waitUntil { chat = synchronized(server.lock) { server.chats.values.firstOrNull { !it.isGroup && erin.id in it.members }?.id }; chat != null }
        waitUntil { nodes(hasContentDescription("Call")).fetchSemanticsNodes().isNotEmpty() }
        activity.onBackPressedDispatcher.onBackPressed()
        settle()

        tapDescribed("New chat")
        tap("New group")
        see("Group name")
    }

    // ---- rules ---------------------------------------------------------------------------------

    /** Pinned chats lead, each part ordered by latest activity; a new message reorders within its part. */
    @Test
    fun pinnedChatsLeadAndActivityOrdersTheRest() {
        // Pins are set before sign-in. After the two new messages, Dave leads the pinned part and
        // Carol leads the rest, above Bob.
        alice.settings["mw-pinned-chats"] = listOf(hikers, daveChat)
        signIn("alice")
        val model = chatsModel()
        waitUntil { titles(model) == listOf("Hikers", "Dave", "Bob", "Carol") }
        server.sendMessage(dave, daveChat, "hi from dave")
        server.sendMessage(carol, carolChat, "news from carol")
        waitUntil { titles(model) == listOf("Dave", "Hikers", "Carol", "Bob") }
    }

    /** Exclude beats include; no rules means only included chats; "unread" narrows the kinds; hidden folders drop; Drafts sits before Archive. */
    @Test
    fun folderRulesIncludeExcludeAndUnread() {
        server.sendMessage(carol, carolChat, "news from carol")
        // Replaces alice's folder document under the server lock: four custom folders, the system
        // unread folder hidden and no explicit order.
        synchronized(server.lock) {
            alice.folders = mutableMapOf(
                "revision" to 1,
                "folders" to listOf(
                    folder("picked", emptyList(), include = listOf(daveChat)),
                    folder("unread-direct", listOf("direct", "unread")),
                    folder("no-bob", listOf("direct"), include = listOf(bobChat), exclude = listOf(bobChat)),
                    folder("groups", listOf("groups")),
                ),
                "systemFolders" to mapOf("unread" to mapOf("hidden" to true)),
                "order" to emptyList<String>(),
            )
        }
        signIn("alice")
        val model = chatsModel()
        // 7 folders: all, the four custom ones, Drafts and the archive. The hidden unread folder
        // does not appear.
        waitUntil { model.state.value.discovery.folders.size == 7 }
        assertEquals(
            listOf("all", "picked", "unread-direct", "no-bob", "groups", DRAFTS_FOLDER, "archive"),
            model.state.value.discovery.folders.map { it.id },
        )
        // picked has no rules, so only its included Dave shows. unread-direct keeps the two unread
        // direct chats. no-bob both includes and excludes Bob, and the exclusion wins. groups
        // keeps Hikers.
        for ((id, expected) in listOf(
            "picked" to listOf("Dave"),
            "unread-direct" to listOf("Carol", "Bob"),
            "no-bob" to listOf("Carol", "Dave"),
            "groups" to listOf("Hikers"),
        )) {
            model.selectFolder(id)
            waitUntil { titles(model) == expected }
        }
        // Read chats leave the unread-only folder.
        model.selectFolder("unread-direct")
        // Once Bob's chat is read, it falls out of the unread-only folder.
        model.markRead(bobChat)
        waitUntil { titles(model) == listOf("Carol") }
    }

    /** Chats match title or member names locally, over every folder; messages and people need two characters and the server; a scope switch drops old hits. */
    @Test
    fun searchScopesMatchLocallyOrAskTheServer() {
        signIn("alice")
        val model = chatsModel()
        waitUntil { titles(model).size == 4 }
        // Even with the archive folder selected, "BOB" matches over every folder and ignores case.
        // It finds Bob's chat and Hikers, where bob is a member.
        model.selectFolder("archive")
        model.onQuery("BOB")
        waitUntil { titles(model) == listOf("Bob", "Hikers") }

        model.setSearchScope(SearchScope.Messages)
        // A single character starts no server search: the results stay empty and nothing is
        // loading.
        model.onQuery("h")
        settle()
        assertTrue(model.state.value.discovery.messages.isEmpty() && !model.state.value.discovery.loading)
        model.onQuery("hello")
        waitUntil { model.state.value.discovery.messages.map { it.message.content } == listOf("hello from bob") }

        model.setSearchScope(SearchScope.Global)
        // Switching to Global with the old "hello" query yields no users.
        waitUntil { model.state.value.discovery.users.map { it.username } == emptyList<String>() && !model.state.value.discovery.loading }
        model.onQuery("car")
        waitUntil { model.state.value.discovery.users.map { it.username } == listOf("carol") }
        model.setSearchScope(SearchScope.Chats)
        // Switching back to Chats drops the user hits and filters "car" locally to Carol.
        waitUntil { model.state.value.discovery.users.isEmpty() && titles(model) == listOf("Carol") }
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** The chat list's own model (the screen keys it by account scope). */
    private fun chatsModel(): ChatListViewModel =
        ViewModelProvider(activity)["chats-${activity.session.selfId}:${activity.session.generation}", ChatListViewModel::class.java]

    /**
     * A group's row uses its name, while a direct chat uses the first member other than alice.
     * first throws if there is none.
     */
    private fun titles(model: ChatListViewModel) = model.state.value.items.map { item ->
        item.summary.name ?: item.summary.members.first { it.id != alice.id }.displayName.orEmpty()
    }

    /** The given chat rows, top to bottom. */
    private fun order(vararg titles: String): List<String> =
        titles.sortedBy { title -> row(title).fetchSemanticsNode().boundsInRoot.top }

    /**
     * Text plus a click action picks the row, and the first match is taken.
     */
    private fun row(title: String) = nodes(rowMatcher(title))[0]

    /** Opens the swipe actions of a chat row. */
    private fun swipe(title: String) {
        // Waits for the row before swiping, since the list may still be loading.
        await(rowMatcher(title))
        nodes(rowMatcher(title))[0].performTouchInput { swipeLeft() }
        settle()
    }

    private fun rowMatcher(title: String): SemanticsMatcher = hasText(title) and hasClickAction()

    /**
     * The row's swipe actions hold the Actions icon that opens the chat's menu.
     */
    private fun actions(title: String) {
        swipe(title)
        tapIcon("Actions")
    }

    /**
     * titles[0] throws on an empty call, and there is no deselection: taps only add.
     */
    private fun select(vararg titles: String) {
        await(rowMatcher(titles[0]))
        nodes(rowMatcher(titles[0]))[0].performTouchInput { longClick() }
        settle()
        titles.drop(1).forEach { tap(it) }
    }

    /**
     * Requires a click action, so a matching description on a non-clickable node is skipped.
     */
    private fun tapIcon(description: String) {
        val matcher = hasContentDescription(description) and hasClickAction()
        await(matcher)
        nodes(matcher)[0].performClick()
        settle()
    }

    /**
     * The first editable node, which is the search field while searching.
     */
    private fun searchField() = nodes(hasSetTextAction())[0]

    /**
     * getValue throws if the chat or alice's membership is gone, so it is called only while the
     * chat exists.
     */
    private fun archived(chatId: String) = synchronized(server.lock) { server.chats.getValue(chatId).members.getValue(alice.id).archived }

    /**
     * Returns an empty map when alice has no folders or none has that name, so a comparison such
     * as rules == ["groups"] just fails and the polling continues.
     */
    @Suppress("UNCHECKED_CAST")
    private fun serverFolder(name: String = "Work"): Map<String, Any?> = synchronized(server.lock) {
        (alice.folders?.get("folders") as? List<Map<String, Any?>>).orEmpty().firstOrNull { it["name"] == name }.orEmpty()
    }

    /**
     * Builds a folder in the shape the server stores, with the name equal to the id and showCount
     * on.
     */
    private fun folder(id: String, rules: List<String>, include: List<String> = emptyList(), exclude: List<String> = emptyList()) =
        mapOf("id" to id, "name" to id, "rules" to rules, "include" to include, "exclude" to exclude, "showCount" to true)
}
