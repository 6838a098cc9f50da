/*
 * Checks daysUntilBirthday, which takes a stored birthday string and today's date and returns the
 * days to its next occurrence, or null when there is no date or it cannot be read.
 */
package ru.welvetec.android.ui.profile

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** How many days until a birthday, as the profile's facts and the birthday list show it. */
class BirthdayRulesTest {
    private val today = LocalDate.of(2025, 3, 10)

    @Test
    fun countsToTheNextBirthdayFromTheDateOnly() {
        assertEquals(0, daysUntilBirthday("1990-03-10", today))
        assertEquals(1, daysUntilBirthday("1990-03-11T00:00:00.000Z", today))
        assertEquals(364, daysUntilBirthday("1990-03-09", today)) // passed: next year
    }

    @Test
    fun aLeapDayFallsOnTheTwentyEighthInOtherYears() {
        assertEquals(0, daysUntilBirthday("2000-02-29", LocalDate.of(2025, 2, 28)))
        // 2024 is a leap year, so its own February 29 comes one day after the 28th.
        assertEquals(1, daysUntilBirthday("2000-02-29", LocalDate.of(2024, 2, 28)))
    }

    @Test
    fun noOrUnreadableDateGivesNothing() {
        assertNull(daysUntilBirthday(null, today))
        assertNull(daysUntilBirthday(" ", today))
        assertNull(daysUntilBirthday("10.03.1990", today))
    }
}
