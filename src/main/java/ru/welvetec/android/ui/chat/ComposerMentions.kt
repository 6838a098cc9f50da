/*
 * Supports @-mentions while composing a chat message: it finds the mention being typed at the
 * cursor, picks matching members, splices the chosen username into the text and shows the
 * candidates in a popup. mentionTokenAt yields a MentionToken whose query feeds
 * matchingMentionMembers. That list is rendered by MentionSuggestions, which reports a tap through
 * onChoose. insertMention takes the same token and a username and returns the new text with a new
 * cursor position. All of these except the composable are pure functions with no shared state.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import kotlin.collections.asSequence
import kotlin.comparisons.compareValues
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.sequences.filter
import kotlin.sequences.sortedWith
import kotlin.sequences.take
import kotlin.sequences.toList
import kotlin.text.contains
import kotlin.text.getOrNull
import kotlin.text.isWhitespace
import kotlin.text.replaceRange
import kotlin.text.startsWith
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.Avatar
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.User

/**
 * A member is suggested only if their whole username is 2 to 32 ASCII letters, digits, underscores
 * or dots.
 */
private val mentionUsername = Regex("[A-Za-z0-9_.]{2,32}")

internal fun mentionTokenAt(text: String, cursor: Int): MentionToken? {
    if (cursor < 0 || cursor > text.length) return null
    var start = cursor
    // isLetterOrDigit accepts any Unicode letter, which is a wider set than mentionUsername
    // allows.
    while (start > 0 && text[start - 1].isMentionCharacter()) start -= 1
    // The '@' must open the text or follow whitespace, so "a@b" yields no token.
    if (start == 0 || text[start - 1] != '@' || (start > 1 && !text[start - 2].isWhitespace())) return null
    // Caps the query at 32 characters, the longest username mentionUsername allows.
    if (cursor - start > 32) return null
    var end = cursor
    while (end < text.length && text[end].isMentionCharacter()) end += 1
    // Trailing dots are left outside the token so a sentence's final period survives replacement,
    // but trimming never moves end before the cursor.
    while (end > cursor && text[end - 1] == '.') end -= 1
    return MentionToken(start - 1, end, text.substring(start, cursor))
}

private fun Char.isMentionCharacter(): Boolean = isLetterOrDigit() || this == '_' || this == '.'

/**
 * Matches the query case-insensitively against username or bestName. Members whose username starts
 * with the query come first, then all are sorted by lowercased name, and at most four are kept. An
 * empty query matches every valid member.
 */
internal fun matchingMentionMembers(members: List<User>, query: String): List<User> =
    members.asSequence()
        .filter { mentionUsername.matches(it.username) }
        .filter { member ->
            member.username.contains(query, ignoreCase = true) ||
                member.bestName.contains(query, ignoreCase = true)
        }
        .sortedWith(
            compareByDescending<User> { it.username.startsWith(query, ignoreCase = true) }
                .thenBy { it.bestName.lowercase() },
        )
        .take(4)
        .toList()

internal fun insertMention(text: String, token: MentionToken, username: String): Pair<String, Int> {
    val nextCharacter = text.getOrNull(token.end)
    // A space is added only at the end of the text or before another '@'. An existing following
    // character is kept as it is.
    val separator = if (nextCharacter == null || nextCharacter == '@') " " else ""
    val insertion = "@$username$separator"
    val revised = text.replaceRange(token.start, token.end, insertion)
    // If whitespace already follows, the cursor skips past it. Example: "hi @an there" with token
    // (3,6) and "anna" gives "hi @anna there" with the cursor at 9.
    val cursor = token.start + insertion.length + if (nextCharacter?.isWhitespace() == true) 1 else 0
    return revised to cursor
}

@Composable
internal fun MentionSuggestions(
    members: List<User>,
    width: Dp,
    onChoose: (User) -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    val shape = WelveTecShapes.surface
    // The vertical gap between the anchor and the popup, converted to pixels for the current
    // density.
    val gap = with(LocalDensity.current) { 6.dp.roundToPx() }
    // Places the popup above the anchor, kept inside the window horizontally.
    val position = remember(gap) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                // coerceAtLeast(0) keeps the range valid when the popup is wider than the window,
                // because coerceIn throws when max < min; x is then 0.
                val maximumX = (windowSize.width - popupContentSize.width).coerceAtLeast(0)
                val x = anchorBounds.left.coerceIn(0, maximumX)
                // Example: anchor top 500, popup height 200 and gap 18 give y 282; the result is
                // clamped at 0.
                val y = (anchorBounds.top - popupContentSize.height - gap).coerceAtLeast(0)
                return IntOffset(x, y)
            }
        }
    }
    Popup(
        popupPositionProvider = position,
        properties = PopupProperties(
            focusable = false,
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        Column(
            Modifier
                .width(width)
                .clip(shape)
                .background(colors.card)
                .border(1.dp, colors.border, shape)
                .padding(vertical = 4.dp),
        ) {
            members.forEach { member ->
                val description = stringResource(R.string.chat_mention_insert, member.bestName)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(onClickLabel = description, role = Role.Button) { onChoose(member) }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(
                        seed = member.id,
                        name = member.bestName,
                        avatarUrl = member.avatarUrl,
                        size = 34.dp,
                        profileColor = member.profileColor,
                    )
                    // weight(1f) gives the texts the width left after the avatar, so long names
                    // are ellipsized.
                    Column(Modifier.weight(1f)) {
                        Text(
                            member.bestName,
                            color = colors.foreground,
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            "@${member.username}",
                            color = colors.mutedForeground,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
