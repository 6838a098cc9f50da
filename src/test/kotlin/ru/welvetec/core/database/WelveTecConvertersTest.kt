/*
 * Round-trips lists through the string encodings of WelveTecConverters, the form list columns take
 * in the database, and checks that short records are skipped on read.
 */
package ru.welvetec.core.database

import org.junit.Assert.assertEquals
import org.junit.Test

class WelveTecConvertersTest {
    private val c = WelveTecConverters()

    @Test fun stringListsRoundTripIncludingEmptyElements() {
        // Covers empty elements at either end, plus spaces and punctuation, which must not be
        // taken as separators.
        for (list in listOf(emptyList(), listOf("a"), listOf("a", "", "b"), listOf("", "x"), listOf("x", ""), listOf("a b,c;d"))) {
            assertEquals(list, c.stringListFromDb(c.stringListToDb(list)))
        }
        assertEquals("", c.stringListToDb(emptyList()))
    }

    @Test fun attachmentsRoundTripWithNullsAndEmptyFields() {
        val list = listOf(
            AttachmentJson("1", "http://h/a?b=c", "image", "a.png", "image/png", 0L),
            AttachmentJson("", "", null, null, null, null),
            AttachmentJson("3", "u", "", "", "", Long.MAX_VALUE),
        )
        // Empty strings, nulls and Long.MAX_VALUE must each read back unchanged.
        assertEquals(list, c.attachmentsFromDb(c.attachmentsToDb(list)))
        assertEquals(emptyList<AttachmentJson>(), c.attachmentsFromDb(c.attachmentsToDb(emptyList())))
    }

    @Test fun reactionsRoundTripAndMalformedRecordsAreSkipped() {
        // Emoji with skin tones and joiner sequences must come back whole.
        val list = listOf(ReactionJson("👍🏽", "u1"), ReactionJson("👨‍👩‍👧", "u2"), ReactionJson("", ""))
        assertEquals(list, c.reactionsFromDb(c.reactionsToDb(list)))
        // Records with too few fields (e.g. written by an older format) are dropped, not thrown on.
        assertEquals(listOf(ReactionJson("a", "u")), c.reactionsFromDb("x\u001Ea\u001Fu"))
        // An attachment record with only three fields is dropped, leaving the list empty.
        assertEquals(emptyList<AttachmentJson>(), c.attachmentsFromDb("1\u001Furl\u001Fimage"))
    }
}
