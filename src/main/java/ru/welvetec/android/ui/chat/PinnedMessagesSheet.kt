/*
 * Shows a chat's pinned messages in two forms: a one-row banner for a single pinned message, and a
 * sheet that lists every pinned message with its author. Both build preview text from
 * MessagePreview.label. The banner sends plain text through MessageFormatting.parse and masks
 * spoiler ranges, while the sheet shows the label text unchanged. Callers decide what the banner
 * offers by passing nullable callbacks, and the sheet returns the chosen message id through
 * onChoose.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.welvetec.android.R
import ru.welvetec.android.ui.MessagePreview
import ru.welvetec.android.ui.component.Avatar
import ru.welvetec.android.ui.component.GlassActionSheet
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.Message
import ru.welvetec.core.model.User

private val pinnedBannerShape: RoundedCornerShape = WelveTecShapes.surface
/**
 * Internal, so other files in this module can reuse the inset shape for matching pin icon
 * backgrounds.
 */
internal val pinnedIconShape: RoundedCornerShape = WelveTecShapes.inset

/**
 * Draws one pinned message. A null onJump makes the preview area inert, and a null onOpenList
 * hides the divider and list button. count only affects the small badge beside the list icon.
 */
@Composable
fun PinnedMessageBanner(
    message: Message,
    count: Int,
    onJump: (() -> Unit)?,
    onOpenList: (() -> Unit)?,
) {
    val colors = WelveTecThemeTokens.colors
    // A blank preview, such as empty or whitespace-only text, falls back to the generic pinned
    // label, so the second line is never empty.
    val preview = pinnedMessagePreview(message).ifBlank {
        stringResource(R.string.chat_pinned)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .liquidGlass(pinnedBannerShape, 18.dp)
            .background(colors.card.copy(alpha = 0.76f), pinnedBannerShape),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this area all the width left over by the optional list button.
        // clickable is added only when onJump exists, so there is no ripple or button role without
        // a handler. Because padding comes after clickable, the padding is part of the touch
        // target.
        Row(
            modifier = Modifier
                .weight(1f)
                .then(if (onJump != null) Modifier.clickable(role = Role.Button, onClick = onJump) else Modifier)
                .padding(start = 10.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .background(colors.muted, pinnedIconShape),
                contentAlignment = Alignment.Center,
            ) {
                // No content description, because the "pinned" text next to it already says what
                // the icon means.
                Icon(
                    imageVector = ImageVector.vectorResource(R.drawable.ic_mw_pin),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.mutedForeground,
                )
            }
            // The weight lets the column shrink, so long previews are cut off with an ellipsis
            // instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.chat_pinned),
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.mutedForeground,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = preview,
                    color = colors.foreground,
                    fontSize = 14.sp,
                    lineHeight = 18.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The hairline divider and the list button appear or disappear together, depending only on
        // whether onOpenList was passed.
        if (onOpenList != null) {
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .height(24.dp)
                    .background(colors.hairline),
            )
            IconButton(onClick = onOpenList) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The badge shows only for more than one pin and is capped in width. For
                    // example, 1 shows no number, 5 shows "5" and 150 shows "99+". Zero or
                    // negative counts also show nothing.
                    if (count > 1) {
                        Text(
                            text = if (count > 99) "99+" else count.toString(),
                            color = colors.mutedForeground,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                        )
                    }
                    Icon(
                        imageVector = ImageVector.vectorResource(R.drawable.ic_mw_list),
                        contentDescription = stringResource(R.string.chat_pins_title),
                        modifier = Modifier.size(17.dp),
                        tint = colors.foreground,
                    )
                }
            }
        }
    }
}

@Composable
internal fun pinnedMessagePreview(message: Message): String {
    // Keyed on message, so the label is worked out again only when a different or changed message
    // arrives.
    val label = remember(message) { MessagePreview.label(message, false) }
    return when (label) {
        is MessagePreview.Label.Res -> stringResource(label.id)
        is MessagePreview.Label.Text -> remember(label.value) {
            val parsed = MessageFormatting.parse(label.value)
            // Only spoiler spans matter here. Other marks are dropped, because the preview uses
            // parsed.text, which has its formatting removed.
            val spoilers = parsed.spans.filter { span -> span.mark == MessageMark.Spoiler }
            if (spoilers.isEmpty()) {
                parsed.text
            } else {
                // Spoiler ranges are masked with bullets so the preview doesn't reveal them.
                buildString {
                    // Masking edits a copy of parsed.text, so span start and end are treated as
                    // offsets into the parsed text, not into the raw label.
                    append(parsed.text)
                    spoilers.forEach { span ->
                        for (index in span.start until span.end) {
                            // Each hidden character becomes one bullet, so the length stays the
                            // same. For example, "see x y" with a spoiler span 4 until 7 becomes
                            // "see •••". Overlapping spans simply mask the same indexes again.
                            setCharAt(index, '•')
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lists pinned messages in the order given. members is looked up by senderId to find each author.
 * Tapping a row passes that message's id to onChoose, and the sheet does not close itself
 * afterwards.
 */
@Composable
fun PinnedMessagesSheet(
    messages: List<Message>,
    members: Map<String, User>,
    onChoose: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    val context = LocalContext.current
    // The sheet gets onDismiss and a mostly opaque card colour. Everything below is its content.
    GlassActionSheet(onDismiss, colors.card.copy(alpha = 0.94f)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.chat_pins_title),
                modifier = Modifier.weight(1f),
                color = colors.foreground,
                style = MaterialTheme.typography.titleMedium,
            )
            // The close button calls the same onDismiss that the sheet uses for its own dismissal.
            IconButton(onClick = onDismiss) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null,
                    tint = colors.foreground,
                )
            }
        }
        // An empty list shows a text notice instead of the lazy list. This also protects the
        // messages.last() call further down.
        if (messages.isEmpty()) {
            Text(
                stringResource(R.string.chat_pins_empty),
                modifier = Modifier.padding(start = 8.dp, end = 8.dp, bottom = 12.dp),
                color = colors.mutedForeground,
            )
        } else {
            // The list stops growing at 440dp and scrolls after that. clip comes before
            // background, so the tinted background follows the rounded shape.
            LazyColumn(
                modifier = Modifier
                    .heightIn(max = 440.dp)
                    .clip(WelveTecShapes.surface)
                    .background(colors.muted.copy(alpha = 0.72f)),
            ) {
                // Message ids are the item keys, so they must be unique within messages, because
                // Compose lazy lists reject duplicate keys. The index is not used.
                itemsIndexed(
                    messages,
                    key = { _, message -> message.id },
                ) { _, message ->
                    val author = members[message.senderId]
                    // Built with context.getString instead of stringResource, because composable
                    // calls cannot run inside remember's calculation. Text labels are shown here
                    // without spoiler masking.
                    val preview = remember(message, author, context) {
                        when (val label = MessagePreview.label(message)) {
                            is MessagePreview.Label.Res -> context.getString(label.id)
                            is MessagePreview.Label.Text -> label.value
                        }
                    }
                    // The whole padded row is the tap target, and it reports the id of the message
                    // in that row.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onChoose(message.id) }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // When the author isn't in members, the avatar gets "?" as its name but
                        // still uses senderId as its seed.
                        Avatar(
                            seed = message.senderId,
                            name = author?.bestName ?: "?",
                            avatarUrl = author?.avatarUrl,
                            size = 34.dp,
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            // A sender missing from members gets the unknown-user string here,
                            // while the avatar above shows "?".
                            Text(
                                author?.bestName ?: stringResource(R.string.unknown_user),
                                style = MaterialTheme.typography.labelMedium,
                                color = colors.foreground,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                preview,
                                style = MaterialTheme.typography.bodySmall,
                                color = colors.mutedForeground,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // A decorative chevron with no description, since the whole row is already
                        // clickable.
                        Icon(
                            imageVector = Icons.Default.ChevronRight,
                            contentDescription = null,
                            tint = colors.mutedForeground,
                        )
                    }
                    // A divider is drawn below every row except the one whose id matches the last
                    // message. For messages a, b and c, dividers appear after a and b.
                    if (message.id != messages.last().id) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(1.dp)
                                .background(colors.hairline),
                        )
                    }
                }
            }
        }
    }
}
