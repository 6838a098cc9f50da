/*
 * UI tests of the saved-messages chat and the notes screen, signed in as alice against the stub
 * server. Notes are seeded as messages in alice's chat with herself, encoded by NoteCodec, and
 * results are read back from the server's stored messages through stored() or from the
 * NotesViewModel's state. The view model is taken from the activity's ViewModelProvider under the
 * key NotesScreen uses, so it is the screen's own instance and exists only after openNotes. UI
 * helpers such as tap, see and nodes come from the group tests' package.
 */
package ru.welvetec.android.ui.notes

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.lifecycle.ViewModelProvider
import java.time.Clock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import ru.welvetec.android.AppTest
import ru.welvetec.android.ui.chat.ForwardCodec
import ru.welvetec.android.ui.group.await
import ru.welvetec.android.ui.group.count
import ru.welvetec.android.ui.group.field
import ru.welvetec.android.ui.group.nodes
import ru.welvetec.android.ui.group.see
import ru.welvetec.android.ui.group.tap
import ru.welvetec.android.ui.group.tapDescribed
import ru.welvetec.android.ui.group.textContrast
import ru.welvetec.core.designsystem.theme.WelveTecDarkColors
import ru.welvetec.stub.Account
import ru.welvetec.stub.storedMessages

/**
 * The saved-messages chat and the notes kept in it, driven through MainActivity as alice
 * against the stub server.
 */
@Config(qualifiers = "w411dp-h1200dp")
class NotesTest : AppTest() {
    private lateinit var alice: Account
    private lateinit var bob: Account
    /** The saved chat (the stub makes it on first use, as the app's first look-up would). */
    private val saved get() = server.createDirectChat(alice, alice)

    override fun seed() {
        alice = account("alice", "Alice")
        bob = account("bob", "Bob")
    }

    /** Notes in the saved chat, a minute apart (oldest first). */
    private fun notes(vararg notes: Pair<String, NoteMeta>) {
        notes.forEachIndexed { i, (body, meta) ->
            server.clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(i - notes.size.toLong()))
            server.sendMessage(alice, saved, NoteCodec.encode(body, meta))
        }
        // The clock goes back to real time so later messages are not stamped in the past.
        server.clock = Clock.systemUTC()
    }

    /**
     * Only note messages count, and none that alice has hidden or that are deleted.
     */
    private fun stored() = server.storedMessages(saved).filter { NoteCodec.isNote(it.content) && alice.id !in it.hiddenFor && !it.deleted }

    /** Notes open from the settings' search, as the saved chat is listed as a chat of its own. */
    private fun openNotes() {
        signIn("alice")
        tapDescribed("Settings")
        await(hasSetTextAction())
        // The first text field is the settings search.
        nodes(hasSetTextAction())[0].performTextInput("notes")
        tap("Notes")
        // Waits until the notes view model reports it is ready, so the list is loaded.
        waitUntil { viewModel().state.value.ready }
    }

    /** The notes screen's own view model: NotesScreen keys it by the account scope. */
    private fun viewModel(): NotesViewModel =
        ViewModelProvider(activity)["notes-${alice.id}:${activity.session.generation}", NotesViewModel::class.java]

    private fun titles() = viewModel().state.value.notes.map { it.title }

    /** The editor's text field: the last one, above the list's search field. */
    private fun editor() = nodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }

    /** Texts on screen reading exactly [text], each composable on its own. */
    private fun shown(text: String) = compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().size

    /**
     * The left edge of the first clickable node with this text, used to tell side-by-side grid
     * cards from stacked ones.
     */
    private fun left(text: String) = nodes(hasText(text) and hasClickAction()).fetchSemanticsNodes()[0].boundsInRoot.left

    // ---- the saved-messages chat ---------------------------------------------------------------

    @Test
    fun theSavedChatOpensTakesMessagesAndForwards() {
        val direct = server.createDirectChat(alice, bob)
        server.sendMessage(bob, direct, "worth keeping")
        signIn("alice")
        // Not yet listed: the chat list's own entry opens it under the Saved and Notes tabs.
        tap("Saved messages")
        see("Notes")
        await(hasSetTextAction())
        nodes(hasSetTextAction())[0].performTextInput("remember this")
        tapDescribed("Send")
        waitUntil { server.storedMessages(saved).any { it.content == "remember this" } }

        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        tap("Bob")
        // A long press on the message opens its actions.
        waitForText("worth keeping").performTouchInput { longClick() }
        settle()
        tap("Forward")
        see("Forward to…")
        // last = true picks the entry in the forward sheet rather than the chat list's entry
        // beneath it.
        tap("Saved messages", last = true)
        // The forwarded message is stored in ForwardCodec's encoding, not as the bare text.
        waitUntil { server.storedMessages(saved).any { it.content == ForwardCodec.encode("worth keeping") } }
    }

    // ---- notes ---------------------------------------------------------------------------------

    @Test
    fun aNoteIsCreatedEditedAndDeleted() {
        openNotes()
        tapDescribed("New note")
        editor().performTextInput("Call the bank")
        tap("Save")
        // With the default meta the stored note is just the header and the body.
        waitUntil { stored().map { it.content } == listOf("mw:note:\nCall the bank") }

        tap("Call the bank")
        editor().performTextReplacement("Call the bank at 9")
        tap("Save")
        // The edit changes the same message in place, so one message remains and it is marked as
        // edited.
        waitUntil { stored().singleOrNull()?.let { it.isEdited && it.content == "mw:note:\nCall the bank at 9" } == true }

        tap("Call the bank at 9")
        tapDescribed("Delete note")
        // Both the server and the view model must be empty; the empty list then offers templates.
        waitUntil { stored().isEmpty() && viewModel().state.value.notes.isEmpty() }
        see("Templates")
    }

    @Test
    fun theListSwitchesToAGridAndSortsPinnedFirstByTimeTitleAndColour() {
        notes(
            "# Charlie" to NoteMeta(NoteColor.Yellow),
            "Alpha" to NoteMeta(NoteColor.Red),
            "Bravo" to NoteMeta(NoteColor.Blue, pinned = true),
            "Delta" to NoteMeta(),
        )
        openNotes()
        // By default pinned notes come first, then newest first: Bravo (pinned), Delta, Alpha,
        // Charlie.
        waitUntil { titles() == listOf("Bravo", "Delta", "Alpha", "Charlie") }
        // Two columns: cards stand side by side; one column: under each other.
        assertNotEquals(left("Bravo"), left("Delta"))
        tapDescribed("Layout")
        waitUntil { left("Bravo") == left("Delta") }

        // The sort button's description names the current sort, and each tap moves it on: Updated,
        // then Title, then Colour, then Updated again. Under Title the order is Bravo (pinned),
        // Alpha, Charlie, Delta.
        tapDescribed("Sort: Updated")
        waitUntil { titles() == listOf("Bravo", "Alpha", "Charlie", "Delta") }
        tapDescribed("Sort: Title")
        // Under Colour, Delta (default) comes before Alpha (red) and Charlie (yellow), in the same
        // colour order as the swatches.
        waitUntil { titles() == listOf("Bravo", "Delta", "Alpha", "Charlie") && viewModel().state.value.sort == NoteSort.Colour }
        tapDescribed("Sort: Colour")
        waitUntil { viewModel().state.value.sort == NoteSort.Updated }
    }

    @Test
    fun searchFindsBodiesAndTagsAndATagChipFiltersByItsTag() {
        notes(
            "Buy milk" to NoteMeta(tags = listOf("home")),
            "Call Bob about work" to NoteMeta(),
            "Quarterly report" to NoteMeta(tags = listOf("work")),
        )
        openNotes()
        see("#home 1")
        val search = field("Search notes")
        search.performTextInput("MILK")
        // The search ignores case, and the tag chips follow the filtered notes, so "#work 1"
        // disappears.
        waitUntil { titles() == listOf("Buy milk") && count("#work 1") == 0 }

        nodes(hasSetTextAction())[0].performTextReplacement("")
        tap("#work 1")
        // A chip puts its tag into the query, which matches the tag and also "work" in a body.
        waitUntil { viewModel().state.value.query == "work" && titles().toSet() == setOf("Call Bob about work", "Quarterly report") }
        // The chip's text must keep a contrast of at least 3 against the brand colour.
        assertTrue(textContrast(hasText("#work 1"), WelveTecDarkColors.brand) >= 3f)
        // The searched tag's chip clears the search.
        tap("#work 1")
        waitUntil { viewModel().state.value.query == "" && titles().size == 3 }
    }

    @Test
    fun colourAndPinAreKeptInTheNotesMeta() {
        notes("Trip plan" to NoteMeta(tags = listOf("travel")))
        openNotes()
        tap("Trip plan")
        // The last "Pin note" is the editor's, above the card's own pin.
        nodes(hasContentDescription("Pin note")).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        // The swatches, unnamed beside the palette icon: default, blue, green, red, yellow.
        nodes(hasClickAction() and hasAnySibling(hasContentDescription("Colour")) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role) and !hasSetTextAction())[1].performClick()
        tap("Save")
        // Saving keeps the tag while it stores the new colour and pin.
        waitUntil { stored().single().content == NoteCodec.encode("Trip plan", NoteMeta(NoteColor.Blue, true, listOf("travel"))) }

        // The card's pin unpins at once, keeping the rest of the meta.
        tapDescribed("Pin note")
        waitUntil { stored().single().content == NoteCodec.encode("Trip plan", NoteMeta(NoteColor.Blue, false, listOf("travel"))) }
    }

    @Test
    fun aTemplateStartsAChecklistWhoseLinesToggleOnTheCard() {
        openNotes()
        tap("Shopping list")
        tap("Save")
        // The template's body ends with an empty checklist item.
        val body = "# Покупки\n- [ ] Молоко\n- [ ] Хлеб\n- [ ] "
        waitUntil { stored().singleOrNull()?.content == NoteCodec.encode(body, NoteMeta(NoteColor.Green)) }

        // Tapping a checklist line on the card toggles it and saves it at once; a second tap
        // toggles it back.
        tap("Молоко")
        waitUntil { stored().single().content == NoteCodec.encode(body.replace("[ ] Молоко", "[x] Молоко"), NoteMeta(NoteColor.Green)) }
        tap("Молоко")
        waitUntil { stored().single().content == NoteCodec.encode(body, NoteMeta(NoteColor.Green)) }
    }

    @Test
    fun markdownRendersOnTheCardAndInTheEditorsPreview() {
        val line = "**bold** and *it* and `code` see https://x.example"
        notes("# Plan\n- $line\n#### not a heading\n- [X] done" to NoteMeta())
        openNotes()
        val rendered = "bold and it and code see https://x.example"
        see(rendered)
        assertEquals(2, shown("Plan")) // the card's title and the heading, without its marks
        // "####" stays as text, the list line shows one bullet, and the checked line shows as
        // "done".
        assertTrue(shown("#### not a heading") == 1 && shown("•") == 1 && shown("done") == 1)
        // Takes the node's AnnotatedString so its spans can be checked.
        val text = compose.onAllNodes(hasText(rendered), useUnmergedTree = true).fetchSemanticsNodes()[0].config[SemanticsProperties.Text].first { it.text == rendered }
        // The one span whose range covers exactly this word.
        fun style(word: String) = text.spanStyles.single { text.text.substring(it.start, it.end) == word }.item
        assertEquals(FontWeight.Bold, style("bold").fontWeight)
        assertEquals(FontStyle.Italic, style("it").fontStyle)
        assertEquals(FontFamily.Monospace, style("code").fontFamily)
        assertEquals(TextDecoration.Underline, style("https://x.example").textDecoration)

        tap("Plan")
        // The rendered line shows on the card and again in the editor's preview.
        waitUntil { shown(rendered) == 2 } // the card underneath and the editor's preview
    }
}
