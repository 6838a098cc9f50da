package ru.welvetec.android.ui.chat

import android.icu.lang.UCharacter
import android.icu.lang.UProperty
import android.icu.text.BreakIterator

/** True when the text, ignoring whitespace, consists only of 1..3 emoji
 *  (VS16 / ZWJ / keycap sequences count as one). Texts longer than 120 chars
 *  never qualify. */
fun isEmojiMessage(text: String): Boolean {
    // Cheap length cap before the code-point and grapheme scans.
    if (text.length > 120) return false
    val s = text.filterNot { it.isWhitespace() }
    val cps = s.codePoints().toArray()
    if (cps.isEmpty()) return false
    // At least one code point must carry the emoji property.
    if (cps.none { UCharacter.hasBinaryProperty(it, UProperty.EMOJI) }) return false
    // Every code point must belong to an emoji sequence; a bare digit, '#' or '*' without a
    // following 20E3 fails.
    val isEmoji = cps.withIndex().all { (i, cp) ->
        when {
            // Keycap: digit, "#" or "*" followed by 20E3, optionally with FE0F between.
            Character.isDigit(cp) || cp == '#'.code || cp == '*'.code ->
                cps.getOrNull(i + 1) == 0x20E3 ||
                    (cps.getOrNull(i + 1) == 0xFE0F && cps.getOrNull(i + 2) == 0x20E3)
            // join/variation: ZWJ, FE0F (VS16), 20E3, or any other emoji code point.
            else -> cp == 0x200D || cp == 0xFE0F || cp == 0x20E3 ||
                UCharacter.hasBinaryProperty(cp, UProperty.EMOJI)
        }
    }
    if (!isEmoji) return false
    // How many grapheme clusters (so FE0F/ZWJ sequences count as one).
    val bi = BreakIterator.getCharacterInstance().apply { setText(s) }
    var count = 0; bi.first()
    // Stops at the fourth cluster; e.g. three thumbs-up give count 3, four return false.
    while (bi.next() != BreakIterator.DONE) { if (++count > 3) return false }
    return count in 1..3
}
