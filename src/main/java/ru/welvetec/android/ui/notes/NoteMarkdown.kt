/*
 * Renders a note body as Compose rows, one per line, choosing the first kind that matches in this
 * order: checkbox, heading, bullet, blank, then plain text. The line list is remembered per body.
 * Each line's text goes through inline, which splits it into plain gaps and styled tokens.
 * withSpan styles exactly the characters that its block appends.
 */
package ru.welvetec.android.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

/**
 * Group 1 is the indent, group 2 the mark and group 3 the label, so "  - [x] buy milk" gives mark
 * "x" and label "buy milk". Only a hyphen starts a checkbox, and space before the bracket is
 * optional, so "-[ ] a" matches.
 */
private val CHECK_LINE = Regex("^(\\s*)-\\s*\\[( |x|X)\\]\\s+(.*)$")
/**
 * "#### x" fails, because after three hashes the next character is not whitespace. "#x" also
 * fails, so both fall through to the bullet or plain branches.
 */
private val HEADING_LINE = Regex("^(#{1,3})\\s+(.*)$")
/**
 * Checkbox lines are tested first, so this only sees dashes that are not valid checkboxes. For
 * example, "- [y] a" renders as a bullet with the text "[y] a".
 */
private val BULLET_LINE = Regex("^\\s*[-*]\\s+(.*)$")
/**
 * Bold is listed before italic, so at the same position "**a**" becomes one bold token rather than
 * an italic one. A URL token runs until the next whitespace.
 */
private val INLINE = Regex("(\\*\\*[^*]+\\*\\*|\\*[^*]+\\*|`[^`]+`|https?://[^\\s]+)")

/**
 * Renders a note body as simple markdown:
 * headings, bullets, checkbox lines (toggleable), bold/italic/code/links.
 */
@Composable
fun NoteMarkdown(
    body: String,
    modifier: Modifier = Modifier,
    onToggleLine: ((Int) -> Unit)? = null,
    maxLines: Int = Int.MAX_VALUE,
) {
    val colors = WelveTecThemeTokens.colors
    // An empty body splits into one empty line, which renders as a blank spacer.
    val lines = remember_lines(body)
    // shown is a prefix of lines, so each index below is also the line's position in the full
    // split body.
    val shown = if (maxLines == Int.MAX_VALUE) lines else lines.take(maxLines)

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        shown.forEachIndexed { index, line ->
            val check = CHECK_LINE.find(line)
            when {
                check != null -> {
                    // Both "x" and "X" count as checked, and a space means unchecked.
                    val checked = check.groupValues[2].lowercase() == "x"
                    val label = check.groupValues[3]
                    val clickable = if (onToggleLine != null) {
                        // The reported index is the body line number, so the caller can locate and
                        // rewrite that exact line.
                        Modifier.clickable { onToggleLine(index) }
                    } else Modifier
                    Row(modifier = clickable.padding(vertical = 1.dp), verticalAlignment = Alignment.Top) {
                        // Checkbox indicator: primary-filled + ✓ when checked
                        Box(
                            modifier = Modifier
                                .padding(top = 3.dp)
                                .size(16.dp)
                                .background(
                                    if (checked) colors.primary else Color.Transparent,
                                    RoundedCornerShape(4.dp),
                                )
                                .border(
                                    1.dp,
                                    if (checked) colors.primary else colors.mutedForeground.copy(alpha = 0.5f),
                                    RoundedCornerShape(4.dp),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (checked) {
                                Text(
                                    "✓", color = colors.primaryForeground,
                                    fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = inline(label, colors.primary),
                            fontSize = 15.sp,
                            color = if (checked) colors.mutedForeground else colors.foreground,
                            textDecoration = if (checked) TextDecoration.LineThrough else null,
                        )
                    }
                }
                HEADING_LINE.find(line) != null -> {
                    val hm = HEADING_LINE.find(line)!!
                    // Level is the hash count, from 1 to 3. For example, "## Plan" gives level 2,
                    // which renders at 16sp SemiBold.
                    val level = hm.groupValues[1].length
                    Text(
                        text = inline(hm.groupValues[2], colors.primary),
                        fontSize = when (level) {
                            1 -> 18.sp
                            2 -> 16.sp
                            else -> 14.sp
                        },
                        fontWeight = if (level == 1) FontWeight.Bold else FontWeight.SemiBold,
                        color = colors.foreground,
                    )
                }
                BULLET_LINE.find(line) != null -> {
                    val bm = BULLET_LINE.find(line)!!
                    Row(verticalAlignment = Alignment.Top) {
                        Text("•", color = colors.mutedForeground, fontSize = 15.sp)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = inline(bm.groupValues[1], colors.primary),
                            fontSize = 15.sp,
                            color = colors.foreground,
                        )
                    }
                }
                // Whitespace-only lines also land here, and the Column adds its 4dp spacing around
                // the spacer.
                line.isBlank() -> Spacer(Modifier.height(4.dp))
                else -> Text(
                    text = inline(line, colors.primary),
                    fontSize = 15.sp,
                    color = colors.foreground,
                )
            }
        }
    }
}

/**
 * Walks the INLINE matches left to right. It appends the untouched text before each match, then
 * the token's styled content, then the remaining tail.
 */
private fun inline(text: String, linkColor: Color): AnnotatedString = buildAnnotatedString {
    var cursor = 0
    for (m in INLINE.findAll(text)) {
        // Adds the plain text between the end of the previous token and the start of this match.
        append(text.substring(cursor, m.range.first))
        val token = m.value
        when {
            // This check must come before the single "*" branch, since "**" also starts with "*".
            token.startsWith("**") -> withSpan(SpanStyle(fontWeight = FontWeight.Bold)) {
                // Drops two delimiter characters from each end, so "**hi**" becomes "hi".
                append(token.substring(2, token.length - 2))
            }
            token.startsWith("`") -> withSpan(
                SpanStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp)
            ) { append(token.substring(1, token.length - 1)) }
            token.startsWith("*") -> withSpan(SpanStyle(fontStyle = FontStyle.Italic)) {
                append(token.substring(1, token.length - 1))
            }
            else -> withSpan(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)) {
                append(token)
            }
        }
        // range.last is inclusive, so the next gap starts one character past it.
        cursor = m.range.last + 1
    }
    // With no matches, cursor is still 0 and the whole text is appended unstyled.
    if (cursor < text.length) append(text.substring(cursor))
}

/**
 * Records the builder length before the block and applies the style from there to the new length,
 * so it covers only the text the block appended.
 */
private inline fun AnnotatedString.Builder.withSpan(style: SpanStyle, block: () -> Unit) {
    val start = length
    block()
    addStyle(style, start, length)
}

/**
 * Keyed on body, so the split runs again only when the text changes.
 */
@Composable
private fun remember_lines(body: String): List<String> = remember(body) { body.split('\n') }
