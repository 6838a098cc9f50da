/*
 * Shows chats as forward targets inside a glass action sheet, under a fixed heading. When the list
 * is empty it shows a hint; otherwise it shows a lazy list keyed by chat id. Tapping a row hands
 * that ChatListItem to onPick, and closing the sheet goes through onDismiss.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.GlassActionSheet
import ru.welvetec.core.data.ChatListItem
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

/**
 * Выбор контакта для пересылки. Показывается в {@link GlassActionSheet}; список ограничен
 * по высоте, при пустом списке выводится подсказка.
 */
@Composable
internal fun ForwardPicker(
    targets: List<ChatListItem>,
    selfId: String,
    onDismiss: () -> Unit,
    onPick: (ChatListItem) -> Unit,
) {
    // Theme colors are read once here and shared by the heading, the empty-state hint and every
    // row title.
    val colors = WelveTecThemeTokens.colors
    GlassActionSheet(onDismiss = onDismiss) {
        Text(
            text = stringResource(R.string.chat_forward_to),
            color = colors.foreground, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
        )
        if (targets.isEmpty()) {
            Text(
                text = stringResource(R.string.chat_forward_empty),
                color = colors.mutedForeground, fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
            )
        } else {
            // Rows are keyed by summary.id, so ids must be unique within targets, because Compose
            // lazy lists reject duplicate keys. Above 420dp the list scrolls inside the sheet
            // instead of growing it.
            androidx.compose.foundation.lazy.LazyColumn(
                modifier = Modifier.heightIn(max = 420.dp),
                content = {
                    items(
                        count = targets.size,
                        key = { targets[it].summary.id },
                    ) { index ->
                        val item = targets[index]
                        // A blank chat title falls back to peerUserId, then to the localized
                        // untitled text. For example, a title of "  " with peer "u42" shows "u42".
                        // ifBlank also treats whitespace-only strings as blank.
                        val title = item.summary.title.ifBlank { item.summary.peerUserId }
                            .ifBlank { stringResource(R.string.common_untitled) }
                        // The avatar's own tap handler does nothing, so picking a chat relies on
                        // the clickable modifier on the whole row.
                        ListItem(
                            leadingContent = {
                                AvatarView(
                                    id = item.summary.peerUserId, name = title,
                                    blobUrl = item.summary.peerAvatarUrl, size = 40.dp,
                                    overrideColors = null,
                                    onTap = {}, gradients = null,
                                )
                            },
                            headlineContent = {
                                Text(title, color = colors.foreground, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            },
                            colors = androidx.compose.material3.ListItemDefaults.colors(containerColor = Color.Transparent),
                            modifier = Modifier.clickable { onPick(item) },
                        )
                    }
                }
            )
        }
    }
}
