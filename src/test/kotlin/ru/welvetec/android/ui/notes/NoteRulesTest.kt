/*
 * Unit tests of NoteCodec on plain strings, with no Android involved: the "mw:note:" header with
 * an optional meta JSON line, falling back when input cannot be read, deriving a title, and
 * toggling checklist lines.
 */
package ru.welvetec.android.ui.notes

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** How a note is kept in a message's content, its title and its checklists (NoteCodec). */
class NoteRulesTest {
    @Test
    fun aNoteRoundTripsItsMetaAndBodyAndDefaultMetaWritesNoMetaLine() {
        val meta = NoteMeta(NoteColor.Red, pinned = true, tags = listOf("дом", "with \"quotes\""))
        // The body holds a line that looks like meta; after a round trip it must come back as body
        // text, not be read as meta.
        val body = "# Title\nmw:meta:{\"color\":\"blue\"}\n\nlast"
        assertEquals(ParsedNote(meta, body), NoteCodec.parse(NoteCodec.encode(body, meta)))
        // With the default meta, only the header line and the body are written.
        assertEquals("mw:note:\nplain", NoteCodec.encode("plain"))
        assertEquals(ParsedNote(NoteMeta(), "plain"), NoteCodec.parse("mw:note:\nplain"))
        assertEquals(ParsedNote(NoteMeta(), ""), NoteCodec.parse("mw:note:"))
    }

    @Test
    fun whatTheCodecCannotReadFallsBackWithoutLosingTheBody() {
        assertFalse(NoteCodec.isNote("just text"))
        // Content without the header gives default meta and an empty body.
        assertEquals(ParsedNote(NoteMeta(), ""), NoteCodec.parse("just text"))
        // An unknown colour is the default; unknown keys and non-string tags are dropped.
        assertEquals(
            ParsedNote(NoteMeta(NoteColor.Default, false, listOf("a")), "body"),
            NoteCodec.parse("mw:note:\nmw:meta:{\"color\":\"purple\",\"x\":1,\"tags\":[\"a\",2]}\nbody"),
        )
        // A meta line that will not parse is dropped and the body after it is kept.
        assertEquals(ParsedNote(NoteMeta(), "body"), NoteCodec.parse("mw:note:\nmw:meta:{broken\nbody"))
    }

    @Test
    fun theTitleIsTheFirstNonBlankLineWithoutItsMarksAndAtMost80Characters() {
        assertEquals("Plan", NoteCodec.title("\n  \n## Plan\nmore"))
        assertEquals("milk", NoteCodec.title("- [x] milk"))
        assertEquals("item", NoteCodec.title("* item"))
        // Two hashes are stripped from a heading, but "#### " keeps its marks.
        assertEquals("#### deep", NoteCodec.title("#### deep"))
        // A 100-character line is cut to its first 80 characters.
        assertEquals("a".repeat(80), NoteCodec.title("a".repeat(100)))
        assertEquals(NoteCodec.FALLBACK_TITLE, NoteCodec.title(" "))
    }

    @Test
    fun aChecklistLineTogglesBothWaysAndOtherLinesStayAsTheyAre() {
        val body = "# List\n- [ ] one\n- [X] two\ntext"
        assertTrue(NoteCodec.hasChecklist(body))
        // Neither line counts as a checklist: the first has no box and the second has no dash
        // before it.
        assertFalse(NoteCodec.hasChecklist("- item\n[ ] not a line"))
        // Indexes count lines from zero, so 1 is "- [ ] one"; an empty box becomes "[x]", and at
        // index 2 an uppercase "[X]" counts as checked and is cleared.
        assertEquals("# List\n- [x] one\n- [X] two\ntext", NoteCodec.toggleChecklistLine(body, 1))
        assertEquals("# List\n- [ ] one\n- [ ] two\ntext", NoteCodec.toggleChecklistLine(body, 2))
        // Index 3 is plain text and index 9 is past the end; both leave the body unchanged.
        assertEquals(body, NoteCodec.toggleChecklistLine(body, 3))
        assertEquals(body, NoteCodec.toggleChecklistLine(body, 9))
    }
}
