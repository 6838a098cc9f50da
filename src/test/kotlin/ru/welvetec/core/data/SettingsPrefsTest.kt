/*
 * Checks how settingsPrefs turns a map of JSON values into UserPrefs: switches, bounded numbers,
 * choices from fixed sets, privacy rules, and keys whose defaults come from older keys. Each test
 * builds its input through prefs and then reads fields of the result. A value the parser does not
 * accept shows up as that field's default.
 */
package ru.welvetec.core.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** How the server's settings blob becomes the app's preferences (`settingsPrefs`). */
class SettingsPrefsTest {
    /**
     * Keeps strings as JSON strings: a JsonElement passes unchanged, Booleans and Numbers become
     * typed primitives, and anything else becomes a string primitive. So "150" tests string
     * parsing, while 150 tests a real number.
     */
    private fun prefs(vararg entries: Pair<String, Any>): UserPrefs = settingsPrefs(
        entries.associate { (key, value) ->
            key to when (value) {
                is JsonElement -> value
                is Boolean -> JsonPrimitive(value)
                is Number -> JsonPrimitive(value)
                else -> JsonPrimitive(value.toString())
            }
        },
    )

    @Test
    fun switchesAcceptBooleansAndTheirStringFormsAndElseKeepTheDefault() {
        assertEquals(false, prefs("notifSound" to false).notifSound)
        assertEquals(false, prefs("notifSound" to "0").notifSound)
        assertEquals(true, prefs("bigEmoji" to "1").bigEmoji)
        assertEquals(true, prefs("bigEmoji" to "true").bigEmoji)
        // "no" is neither a true nor a false form, so notifSound keeps its default, which is true
        // here. The array and object below are ignored in the same way.
        assertEquals(true, prefs("notifSound" to "no").notifSound)
        assertEquals(true, prefs("micNoiseSuppression" to JsonArray(emptyList())).micNoiseSuppression)
        assertEquals(true, prefs("motion" to JsonObject(emptyMap())).motion)
    }

    @Test
    fun numbersAcceptNumericStringsAndAreClampedToTheirRanges() {
        val wide = prefs(
            "uiScale" to "150", "chatTextScale" to 150, "surfaceTransparency" to 99,
            "glassStrength" to -5, "patternOpacity" to "250",
        )
        // Read from the results: uiScale tops out at 120, chatTextScale at 130,
        // surfaceTransparency at 35 and patternOpacity at 100, while glassStrength bottoms out at
        // 0.
        assertEquals(listOf(120, 130, 35, 0, 100), with(wide) { listOf(uiScale, chatTextScale, surfaceTransparency, glassStrength, patternOpacity) })
        val narrow = prefs("uiScale" to 50, "chatTextScale" to "90")
        // 50 is raised to 85, the lowest uiScale, while 90 lies inside chatTextScale's range and
        // is kept as given.
        assertEquals(85, narrow.uiScale)
        assertEquals(90, narrow.chatTextScale)
        // A fractional value is no whole percent: the default stays.
        assertEquals(100, prefs("uiScale" to 112.5).uiScale)
    }

    @Test
    fun choicesOutsideTheirSetFallBackAndSomeDefaultsFollowOtherKeys() {
        val unknown = prefs("theme" to "blue", "uiFont" to "comic", "surfaceMaterial" to "wood", "stickerSize" to "huge", "wallpaper" to "stars")
        // Each unknown value gives the field's default; for example "stars" becomes "dots" while
        // chatPattern is absent.
        assertEquals(listOf("system", "system", "solid", "medium", "dots"), with(unknown) { listOf(theme, uiFont, surfaceMaterial, stickerSize, wallpaper) })
        // The older compact and chatPattern switches give the density and wallpaper when those are not stored.
        assertEquals("dense", prefs("compact" to true).msgDensity)
        // A stored msgDensity wins over compact, and in the same way a stored wallpaper wins over
        // chatPattern below.
        assertEquals("normal", prefs("compact" to true, "msgDensity" to "normal").msgDensity)
        assertEquals("plain", prefs("chatPattern" to false).wallpaper)
        assertEquals("grid", prefs("chatPattern" to false, "wallpaper" to "grid").wallpaper)
        // The accent falls back to the older accentColor key, then to orange.
        assertEquals("blue", prefs("accentColor" to "blue").accent)
        assertEquals("green", prefs("accent" to "green", "accentColor" to "blue").accent)
        assertEquals("orange", prefs().accent)
    }

    @Test
    fun privacyRulesAreEveryoneContactsOrNobodyAndBooleansMeanEveryoneOrNobody() {
        val rules = prefs("privacyMessages" to "contacts", "privacyCalls" to "nobody", "privacyAvatar" to false, "privacyLastSeen" to "friends")
        // "friends" is none of the three rules and falls back to everyone, while the Boolean false
        // maps to nobody.
        assertEquals(listOf("contacts", "nobody", "nobody", "everyone"), with(rules) { listOf(privacyMessages, privacyCalls, privacyAvatar, privacyLastSeen) })
        assertEquals("everyone", prefs("privacyCalls" to true).privacyCalls)
        assertEquals("everyone", prefs().privacyMessages)
    }
}
