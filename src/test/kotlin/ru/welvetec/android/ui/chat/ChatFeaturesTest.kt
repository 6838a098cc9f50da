/*
 * Checks chat features end to end against the stub server. seed creates the accounts and chats,
 * each test drives the Compose UI as Alice, and outcomes are checked on screen and in what the
 * server stored. stored reads the server's copy of a message by its text. Bob's side is played
 * either by server calls or, for live updates, by a Peer socket. A JUnit rule prints the full
 * semantics tree when a test fails.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performFirstLinkClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.io.File
import org.robolectric.annotation.GraphicsMode
import ru.welvetec.android.ui.settings.SettingsViewModel
import ru.welvetec.stub.setSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import ru.welvetec.android.ui.music.MusicViewModel
import ru.welvetec.core.model.User
import ru.welvetec.stub.addTrack
import ru.welvetec.stub.addVoiceChannel
import ru.welvetec.stub.alertsOf
import ru.welvetec.stub.installedPacks
import ru.welvetec.stub.publishPage
import ru.welvetec.stub.storedMessages
import ru.welvetec.stub.uploadFile

/** Reactions, pins, mentions, formatting, stickers, search, shared media and cards. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class ChatFeaturesTest : ChatTest() {
    /**
     * Both are set in seed: chatId is Alice's direct chat with Bob, and carolChat is her direct
     * chat with Carol.
     */
    private var chatId = ""
    private var carolChat = ""

    /**
     * On failure, prints the unmerged semantics tree from every root with no depth limit.
     * runCatching keeps a printing error from hiding the test's own failure.
     */
    @get:Rule
    val dump = object : TestWatcher() {
        override fun failed(e: Throwable?, description: Description?) {
            runCatching { println("TREE " + compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE)) }
        }
    }

    override fun seed() {
        val alice = account("alice", "Alice")
        val bob = account("bob", "Bob")
        // Carol's chat gives forwarding a second target.
        carolChat = server.createDirectChat(alice, account("carol", "Carol"))
        chatId = server.createDirectChat(alice, bob)
    }

    /**
     * Returns the newest stored message with exactly this text; last throws NoSuchElementException
     * when none matches.
     */
    private fun stored(text: String, chat: String = chatId) = server.storedMessages(chat).last { it.content == text }

    @Test
    fun reactionsGoBothWaysLiveAndShowWhoReacted() {
        // Bob's message exists before his Peer connects, so only the reactions travel live.
        val id = server.sendMessage(bob, chatId, "react to me")
        Peer(server, bob).use { peer ->
            openChat()
            longPress("react to me")
            described("👍, Add reaction").performClick()
            waitUntil { ("👍" to alice.id) in stored("react to me").reactions }
            // The Peer receiving reaction:updated shows that Alice's reaction was broadcast live.
            waitUntil { peer.received("reaction:updated").isNotEmpty() }
            // The label names who reacted with the count, and it offers Remove because Alice is
            // among them.
            described("👍: Alice (1). Remove reaction")
            // Back closes the message menu, and the Reply entry disappearing confirms it.
            activity.onBackPressedDispatcher.onBackPressed()
            waitUntil { gone("Reply") }

            // Bob reacts from his socket, so Alice's chip offers Add, since she has not used that
            // emoji yet.
            peer.emit("reaction:add", "messageId" to id, "emoji" to "🔥")
            described("🔥: Bob (1). Add reaction").performClick()
            waitUntil { ("🔥" to alice.id) in stored("react to me").reactions }
            // After Alice's tap, the count is 2 and both names are listed.
            described("🔥: Bob, Alice (2). Remove reaction")
        }
    }

    @Test
    fun pinningShowsTheBannerAndTheSheetAndUnpins() {
        server.sendMessage(bob, chatId, "pin this")
        openChat()
        longPress("pin this")
        tapText("Pin")
        waitUntil { stored("pin this").isPinned }
        waitForText("Pinned message")
        described("Actions").performClick()
        tapText("Pinned messages")
        // At least three nodes carry the text while the sheet is open; the last one is taken as
        // the sheet's row.
        waitUntil { compose.onAllNodes(hasText("pin this"), useUnmergedTree = true).fetchSemanticsNodes().size >= 3 }
        // Choosing the pin in the sheet closes it and jumps to the message.
        compose.onAllNodes(hasText("pin this"), useUnmergedTree = true).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        // The count drops to exactly two once the sheet has closed.
        waitUntil { compose.onAllNodes(hasText("pin this"), useUnmergedTree = true).fetchSemanticsNodes().size == 2 }
        longPress("pin this")
        tapText("Unpin")
        waitUntil { !stored("pin this").isPinned }
        waitUntil { gone("Pinned message") }
    }

    @Test
    fun mentionsAreSuggestedInsertedAndOpenTheProfile() {
        val team = server.createGroup(alice, "Team", listOf(bob, account("carol")))
        account("dave", "Dave")
        server.sendMessage(bob, team, "ask @dave about it")
        openChat("Team")
        // The @ca prefix brings up Carol as a suggestion, and choosing her completes the mention
        // with a trailing space.
        type("hi @ca")
        tapText("Carol")
        waitUntil { chatViewModel().composerText.value == "hi @carol " }
        compose.onNodeWithContentDescription("Send").performClick()
        // The trailing space left in the composer is not part of the stored text.
        waitUntil { server.storedMessages(team).any { it.content == "hi @carol" } }
        // A mention of someone outside the chat is looked up by username.
        waitForText("ask @dave about it").performFirstLinkClick()
        waitForText("Joined")
        waitForText("Dave")
    }

    @Test
    fun formattingFromTheToolbarIsSentAndRendered() {
        openChat()
        type("make this bold")
        // Selects all 14 characters of "make this bold", so Bold wraps the whole text.
        compose.onNode(hasSetTextAction()).performTextInputSelection(TextRange(0, 14))
        compose.onNode(hasSetTextAction()).performCustomAccessibilityActionWithLabel("Bold")
        // Bold wraps the selection in ** markers in the composer.
        waitUntil { chatViewModel().composerText.value == "**make this bold**" }
        compose.onNodeWithContentDescription("Send").performClick()
        waitUntil { server.storedMessages(chatId).any { it.content == "**make this bold**" } }
        // The rendered text has no markers, and its bold span runs from 0 to 14, covering the
        // whole string.
        val shown = waitForText("make this bold").fetchSemanticsNode().config[SemanticsProperties.Text].first()
        assertEquals("make this bold", shown.text)
        assertTrue(shown.spanStyles.any { it.item.fontWeight == FontWeight.Bold && it.start == 0 && it.end == 14 })
    }

    @Test
    fun stickersComeFromTheStoreInstallTheirPackAndForward() {
        // The pack exists on the server but is not installed for Alice; sending a sticker from it
        // installs it, as checked after sending.
        val cats = server.addStickerPack("Cats", listOf("😺" to "/stickers/cat.png"))
        openChat()
        described("Stickers").performClick()
        waitForText("Cats")
        described("😺").performClick()
        // Sticker messages are stored with the mw:sticker: prefix, and MessageCards.sticker reads
        // the image url back out of that content.
        waitUntil { server.storedMessages(chatId).any { it.content.startsWith("mw:sticker:") } }
        assertTrue(cats in server.installedPacks(alice))
        val sticker = server.storedMessages(chatId).last().content
        assertEquals("/stickers/cat.png", MessageCards.sticker(sticker)?.url)
        // The emoji tab types into the composer.
        tapText("Emoji")
        waitForText("😀").performClick()
        waitUntil { chatViewModel().composerText.value.contains("😀") }
        // Back closes the picker, and waiting for the sticker's description confirms the message
        // is shown in the chat.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        waitUntil { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("😺")).fetchSemanticsNodes().isNotEmpty() }
        described("😺").performTouchInputLongClick()
        tapText("Forward")
        tapText("Carol")
        // A forward is stored as ForwardCodec's encoding of the original content, not as the raw
        // sticker string.
        waitUntil { server.storedMessages(carolChat).any { it.content == ForwardCodec.encode(sticker) } }
    }

    /**
     * Long-presses by touch gesture, then settles so the menu is composed before it is tapped.
     */
    private fun androidx.compose.ui.test.SemanticsNodeInteraction.performTouchInputLongClick() {
        performTouchInput { longClick() }
        settle()
    }

    @Test
    fun searchInsideTheChatStepsThroughTheResults() {
        // Three of the five messages contain "apple", and "green apple" is the newest.
        sendInOrder(bob, chatId, "apple pie", "banana", "apple juice", "cherry", "green apple")
        openChat()
        described("Actions").performClick()
        tapText("Search messages")
        compose.onNode(hasSetTextAction() and !hasTestTag("composer-input")).performTextInput("apple")
        // Two nodes carry "green apple" once the results are in.
        waitUntil { compose.onAllNodes(hasText("green apple"), useUnmergedTree = true).fetchSemanticsNodes().size == 2 }
        // The result row, above the chat.
        compose.onAllNodes(hasText("green apple"), useUnmergedTree = true)[1].performClick()
        // Counting starts at the newest match as 1; each Older step moves to the next older match,
        // up to 3.
        waitForText("1 of 3")
        described("Older").performClick()
        waitForText("2 of 3")
        described("Older").performClick()
        waitForText("3 of 3")
    }

    @Test
    fun theSharedMediaBrowserListsMediaFilesAndLinks() {
        val photo = server.uploadFile(bob, "beach.jpg", "image/jpeg", ByteArray(64) { it.toByte() })
        val doc = server.uploadFile(bob, "report.pdf", "application/pdf", ByteArray(64) { it.toByte() })
        // A photo, a file and a link, sent in that order, give each tab one entry.
        sendInOrder(bob, chatId, photo, doc, "look https://news.example/story")
        openChat()
        described("Actions").performClick()
        tapText("Shared media")
        // The media tab shows first; the photo is found by a content description containing
        // "Photo".
        waitUntil { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Photo", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        waitForText("Files ").performClick()
        waitForText("report.pdf")
        waitForText("Links ").performClick()
        waitForText("news.example")
    }

    @Test
    fun aLinkGetsAPreviewCardFromThePage() {
        // The stub serves a title and description for that page, and the preview card shows both.
        server.publishPage("https://news.example/story", "Big story", "All the details")
        server.sendMessage(bob, chatId, "read https://news.example/story")
        openChat()
        waitForText("Big story")
        waitForText("All the details")
    }

    @Test
    fun contactCardsVoiceInvitesAndCallNoticesShowAsCards() {
        // Bob's channels-type group, with Alice as a member, holds the voice channel the invite
        // points at.
        val crew = server.createGroup(bob, "Crew", listOf(alice), type = "channels")
        val lounge = server.addVoiceChannel(crew, "Lounge")
        // Both cards come from plain message content with mw: prefixes.
        server.sendMessage(bob, chatId, "mw:call:video:missed")
        server.sendMessage(bob, chatId, "mw:voiceinvite:{\"chatId\":\"$crew\",\"channelId\":\"$lounge\",\"channelName\":\"Lounge\",\"groupName\":\"Crew\"}")
        openChat()
        waitForText("Missed video call")
        waitForText("Voice channel invite")
        val carol = server.account("carol")!!
        // The contact is sent through the view model, not the UI; the stored content starts with
        // mw:contact: and Carol's id.
        chatViewModel().sendContact(User(carol.id, carol.username, carol.displayName))
        waitUntil { server.storedMessages(chatId).any { it.content.startsWith("mw:contact:${carol.id}") } }
        // Tapping @carol on the card opens her profile.
        waitForText("@carol").performClick()
        waitForText("Joined")
    }

    @Test
    fun aSharedTrackIsSentFromTheLibraryAndPlays() {
        // Song A is added to Alice's own library.
        server.addTrack(alice, "Song A", "Artist A")
        openChat()
        described("Attach").performClick()
        tapText("Music")
        tapText("Song A")
        compose.onNodeWithContentDescription("Send").performClick()
        waitUntil { server.storedMessages(chatId).any { it.content.startsWith("mw:music:") } }
        waitForText("Song A").performClick()
        val music = viewModel<MusicViewModel>()
        // Waits up to 20_000 for the player to report the shared track's title.
        waitUntil(20_000) { music.controller.state.value.title == "Song A" }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theChatIsDrawnOnTheAccountsWallpaper() {
        // Turns the pattern on, with the grid wallpaper at full opacity.
        server.setSettings(alice, "chatPattern" to true, "wallpaper" to "grid", "patternOpacity" to 100)
        openChat()
        waitUntil { chatViewModel().preferences.value.wallpaper == "grid" }
        settle()
        val screen = drawScreen()
        // Grid lines every 24 dp across an empty row of the chat: the line pixels differ from the
        // cells between them.
        val y = screen.height / 2 + 5
        // Ten samples at x = 24, 48 … 240, paired with ten at 36, 60 … 252; every pair must
        // differ.
        val lines = (1..10).map { screen.getPixel(it * 24, y) }
        val cells = (1..10).map { screen.getPixel(it * 24 + 12, y) }
        assertTrue("$lines vs $cells", lines.zip(cells).all { (line, cell) -> line != cell })

        // A photo wallpaper covers the pattern: the photo's red rises from left to right.
        val photo = File.createTempFile("wall", ".jpg").also { ru.welvetec.stub.host.HostCamera.writePhoto(it) }
        val settings = viewModel<SettingsViewModel>()
        settings.setPhotoWallpaper(android.net.Uri.fromFile(photo))
        waitUntil { chatViewModel().preferences.value.photoWallpaper != null }
        // Turns the photo wallpaper on only if setting the photo did not already enable it.
        if (!chatViewModel().preferences.value.photoWallpaperEnabled) settings.enablePhotoWallpaper()
        waitUntil { chatViewModel().preferences.value.photoWallpaperEnabled }
        waitUntil(20_000) {
            val shot = drawScreen()
            // Red at 20 px from the right edge must exceed red at 20 px from the left by more than
            // 40.
            android.graphics.Color.red(shot.getPixel(shot.width - 20, y)) > android.graphics.Color.red(shot.getPixel(20, y)) + 40
        }
    }

    /** The window as the device draws it (native graphics). */
    private fun drawScreen(): android.graphics.Bitmap {
        // Draws the decor view into an ARGB_8888 bitmap of the same size.
        val view = activity.window.decorView
        return android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888)
            .also { view.draw(android.graphics.Canvas(it)) }
    }

    @Test
    fun theNotificationSheetMutesForEightHoursAndHidesPreviews() {
        openChat()
        described("Actions").performClick()
        tapText("Notifications")
        tapText("For 8 hours")
        tapText("Show message preview")
        tapText("Apply")
        // Waits for muteUntil to be stored, then reads the alerts once.
        waitUntil { server.alertsOf(chatId, alice).muteUntil != null }
        val until = server.alertsOf(chatId, alice)
        // 8 hours is 480 minutes; the 470..481 range allows for the time since Apply and for
        // toMinutes rounding down.
        assertTrue(Duration.between(Instant.now(), until.muteUntil).toMinutes() in 470..481)
        // The tap on Show message preview left previews off.
        assertTrue(!until.showPreview)
    }
}
