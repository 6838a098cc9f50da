/*
 * Renders one chat-folder tab and brings the selected tab into view. folderLabel and folderIcon
 * turn a folder into its text and glyph. They check the fixed system ids ("all", "unread",
 * "archive" and DRAFTS_FOLDER) before falling back to the folder's own name or icon. FolderTabItem
 * adds a count badge to them, sends a tap to the view model's selectFolder, and sends a long press
 * to the two editor states it is given. ScrollToSelectedFolder is a separate suspend step: it
 * reads the tab row's last layout and scrolls only when the selected tab is not wholly inside the
 * viewport.
 */
package ru.welvetec.android.ui.chats

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.WelveTecColors
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.network.api.ChatFolder

/** Folders the server keeps by itself; only the user's own folders can be edited. */
private val systemFolderIds = setOf("all", "unread", "archive", DRAFTS_FOLDER)

/** The tab label: system folders use their localized names, a user folder its own name. */
@Composable
internal fun folderLabel(folder: ChatFolder): String = when (folder.id) {
    "all" -> stringResource(R.string.inbox_folder_all)
    "unread" -> stringResource(R.string.inbox_folder_unread)
    "archive" -> stringResource(R.string.chats_archive)
    // Drafts is matched by the shared constant, which is also in systemFolderIds. Any other id,
    // user folders included, takes the else branch, where a blank name shows the untitled string
    // instead of an empty tab.
    DRAFTS_FOLDER -> stringResource(R.string.inbox_folder_drafts)
    else -> folder.name.ifBlank { stringResource(R.string.common_untitled) }
}

/** The glyph of a folder: its chosen icon, else one by the system folder's id. */
@DrawableRes
private fun folderIcon(folder: ChatFolder): Int = when (folder.icon?.takeIf { it.isNotBlank() } ?: folder.id) {
    "all" -> R.drawable.ic_mw_chats
    "unread" -> R.drawable.ic_mw_mail
    "archive" -> R.drawable.ic_mw_archive
    // The lookup key is the chosen icon when it is non-blank, otherwise the folder id. For
    // example, icon "" with id "all" gives ic_mw_chats, and a user folder with no icon and an
    // unmatched id gets ic_mw_folder. Alias pairs such as "users"/"groups" share one drawable.
    DRAFTS_FOLDER -> R.drawable.ic_mw_pencil
    "home" -> R.drawable.ic_mw_home
    "users", "groups" -> R.drawable.ic_mw_users
    "message", "direct" -> R.drawable.ic_mw_message_square
    "bookmark" -> R.drawable.ic_mw_bookmark
    "star" -> R.drawable.ic_mw_star
    "radio", "channels" -> R.drawable.ic_mw_radio
    "briefcase" -> R.drawable.ic_mw_briefcase
    "gamepad" -> R.drawable.ic_mw_gamepad2
    "code" -> R.drawable.ic_mw_code2
    "heart" -> R.drawable.ic_mw_heart
    "user" -> R.drawable.ic_mw_user
    "music" -> R.drawable.ic_mw_music2
    "coffee" -> R.drawable.ic_mw_coffee
    else -> R.drawable.ic_mw_folder
}

/**
 * One folder tab: icon, name and, when the folder shows counts, the number of unread chats (for
 * Drafts, the number of drafts). A tap selects the folder; a long press on a user folder opens
 * the folder editor for it.
 */
@Composable
internal fun FolderTabItem(
    folder: ChatFolder,
    draftCount: Int,
    counts: Map<String, Int>,
    selectedId: String,
    availableWidth: Dp,
    colors: WelveTecColors,
    viewModel: ChatListViewModel,
    state: State<ChatListUiState>,
    editingFolder: MutableState<ChatFolder?>,
    folderEditor: MutableState<Boolean>,
) {
    val selected = folder.id == selectedId
    // Drafts takes draftCount and every other folder takes its entry in counts. A folder missing
    // from the map counts 0, which hides the badge.
    val count = if (folder.id == DRAFTS_FOLDER) draftCount else counts[folder.id] ?: 0
    // Editability depends only on the id not being a system folder, so a server folder with any
    // other id is treated as the user's own.
    val editable = folder.id !in systemFolderIds
    // No editor opens while a folder is still being saved.
    val busy = state.value.discovery.folderBusy
    // The width is capped at 60% of availableWidth: with 400.dp available, a long name is
    // ellipsized within 240.dp. The height is at least 40.dp.
    Row(
        modifier = Modifier
            .widthIn(max = availableWidth * 0.6f)
            .heightIn(min = 40.dp)
            .clip(WelveTecShapes.inset)
            .background(if (selected) colors.card else Color.Transparent)
            .combinedClickable(
                onClick = { viewModel.selectFolder(folder.id) },
                onLongClick = if (editable && !busy) {
                    {
                        // editingFolder is filled before folderEditor turns on, so the editor has
                        // its folder once it is shown. With a null onLongClick, a long press on a
                        // system folder or during a save does nothing.
                        editingFolder.value = folder
                        folderEditor.value = true
                    }
                } else null,
            )
            .semantics {
                // Marks the tab as selected with the Tab role, so accessibility services announce
                // which folder is current.
                this.selected = selected
                role = Role.Tab
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The glyph has no description because the label beside it names the folder. Its tint
        // comes from FolderIconColor, using the id, icon and colour.
        Icon(
            ImageVector.vectorResource(folderIcon(folder)),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = FolderIconColor.forFolder(folder.id, folder.icon, folder.color).tint(colors),
        )
        // weight(1f, fill = false) lets the name shrink and ellipsize when the row reaches its
        // width cap, while the badge keeps its size.
        Text(
            folderLabel(folder),
            color = if (selected) colors.foreground else colors.mutedForeground,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        // The badge appears only when the folder opts in with showCount and the count is above
        // zero.
        if (folder.showCount && count > 0) {
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(if (selected) colors.brand else colors.muted)
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Large counts are capped in the text: 100 shows "99+" and 42 shows "42".
                Text(
                    if (count > 99) "99+" else count.toString(),
                    color = if (selected) colors.brandForeground else colors.mutedForeground,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Brings the selected tab into view. A tab already fully visible is left where it is; a missing
 * folder (index -1) scrolls nothing. Without motion the row jumps instead of animating.
 */
internal suspend fun ScrollToSelectedFolder(
    selectedIndex: Int,
    tabs: LazyListState,
    motion: Boolean,
    folderId: String,
) {
    if (selectedIndex < 0) return
    // Visibility is judged from the last measured layout. The item must match both index and key,
    // so an index that now belongs to a different folder does not count as shown.
    val layout = tabs.layoutInfo
    val shown = layout.visibleItemsInfo.firstOrNull { it.index == selectedIndex && it.key == folderId }
    // Fully visible means the start is at or after the viewport start and the end is at or before
    // the viewport end. For example, with a viewport of 0..360, offset 300 and size 80 end at 380,
    // so the row scrolls.
    if (shown != null && shown.offset >= layout.viewportStartOffset &&
        shown.offset + shown.size <= layout.viewportEndOffset
    ) return
    // Both calls put the selected tab at the start of the visible row.
    if (motion) tabs.animateScrollToItem(selectedIndex) else tabs.scrollToItem(selectedIndex)
}
